/*
 * Robolectric tests that build MainActivity and check the dialogs it opens, each ending in the
 * browser page, screen, file change or setting the dialog's button leads to. Before each test, the
 * standIns rule signs the user in. Its backend answers the screen's server calls, including the
 * app release, and logs each request path. Tests seed state before building the screen through
 * SharedPreUtil, MyDbHelper and the Wi-Fi and Bluetooth shadows. They then poll with
 * StandIns.await until the screen's background work brings up the dialog. ShadowDialog always
 * returns the latest dialog shown, so each test reads it right after the action that opens it.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.adapter.AssNineGridView;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.base.MyApp;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.util.AdpAdInitUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.ClaimCloudDialog;
import com.syrerix.dialog.PointsDialog;
import com.syrerix.dialog.TipApCommonDialog;
import com.syrerix.dialog.TipHomeDeviceDialog;
import com.syrerix.dialog.TipApPassInputDialog;
import com.syrerix.dialog.WifiNaxDialog;
import com.syrerix.dialog.VersionUpdateDialog;
import com.syrerix.v720.R;
import com.welnolor.sdk.ADP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** What the home screen opens over itself: the app update notice, the support button, an AP camera's card dialogs, the nearby-device and free-cloud offers; the welfare tab's points notice and the album's selection. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeDialogsTest {
    @Rule
    public StandIns standIns = new StandIns();
    /**
     * With LazyApplication ON the application is created only on its first request, which here is
     * the getApplication call in setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before any test builds MainActivity, so every home screen here opens with a
        // signed-in user.
        standIns.signIn(app);
    }

    /** The next browser page the activity opened, passing over other starts. */
    private static Uri browsed(android.app.Activity from) {
        // Each getNextStartedActivity call removes one intent from the queue, so starts ahead of
        // the first ACTION_VIEW are used up and lost. For a queue of [other, VIEW a, VIEW b], the
        // first call returns a and the next returns b. The method returns null once the queue is
        // empty, which lets it also serve to clear the queue.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next.getData();
        }
        return null;
    }

    /** The dialog of that kind once the screen shows it, its list laid out on a phone's width. */
    private static Dialog shownWithItsList(Class<? extends Dialog> type) throws InterruptedException {
        // Only the class is checked, so an earlier dialog of the same class that is still the
        // latest also meets the condition.
        StandIns.await(() -> type.isInstance(ShadowDialog.getLatestDialog()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A RecyclerView creates no child rows until it is measured and laid out. Without these
        // steps getChildCount would stay 0 and the row lookups would fail.
        RecyclerView rows = dialog.findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);
        return dialog;
    }

    @Test
    public void aNewReleaseShowsItsNotesAndItsButtonOpensTheDownload() throws Exception {
        // Map.of builds an immutable map and throws on a null or duplicate key. pkgUrl is the
        // address the update button is expected to open.
        standIns.backend.appRelease = Map.of("isUpdate", "1", "platform", "android", "wgtUrl", "store",
                "remark", "Faster live view", "pkgUrl", "https://example.invalid/app.apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog update = shownWithItsList(VersionUpdateDialog.class);
        RecyclerView notes = update.findViewById(R.id.recyclerView);
        // The single remark becomes one row in the notes list.
        assertEquals(1, notes.getChildCount());
        assertEquals("Faster live view", ((TextView) notes.getChildAt(0).findViewById(R.id.tv_version_update_content)).getText().toString());
        // a forced update can't be dismissed
        assertEquals(View.GONE, update.findViewById(R.id.iv_dismiss).getVisibility());
        update.findViewById(R.id.btn_version_update).performClick();
        // The Uri is turned into a string so it can be compared with the String. A Uri never
        // equals a String, and a null result reads as "null" in the failure message.
        assertEquals("https://example.invalid/app.apk", String.valueOf(browsed(main)));
    }

    @Test
    public void theDialogsOverTheHomeScreenDrawTheirTextOnTheirOwnBackground() throws Exception {
        standIns.backend.appRelease = Map.of("isUpdate", "1", "platform", "android", "wgtUrl", "store",
                "remark", "Faster live view", "pkgUrl", "https://example.invalid/app.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        shownWithItsList(VersionUpdateDialog.class);
        // getShownDialogs covers every dialog shown in this test so far, not only the update
        // dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first child of a dialog's content frame is its inflated layout. A ColorDrawable
            // with alpha 255 is fully opaque, and the failure message names the dialog that broke
            // the rule.
            View layout = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(String.valueOf(dialog), layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getAlpha() == 255);
        }
    }

    @Test
    public void supportButtonOpensSupportOnATapAndOnlyMovesOnADrag() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work that adds the support button, so the content frame already holds it
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-support.example/kf.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity for this exact VIEW intent, so the package manager can resolve the
        // support address when the button asks for it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browse, browser);
        FrameLayout content = main.findViewById(android.R.id.content);
        // The button is taken to be the content frame's last child, meaning the view added on top
        // of the layout.
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button.isShown());
        // Empties the queue of activities started so far, so the null check below sees only what
        // the drag started.
        browsed(main);
        // The pointer goes down at (10,10) and moves to (-190,210), 200 px on each axis, then
        // lifts there. That is a drag, so no page opens, and the raised topMargin shows the button
        // was moved through its layout params.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -190, 210, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, -190, 210, 0));
        assertNull(browsed(main));
        assertTrue(((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin > 0);
        // A down and an up at the same point, 10 ms apart, make a tap.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(browse.getData(), browsed(main));
    }

    /** The home screen with a camera added in AP mode, as the add flow keeps it on the phone; the card's view once shown. */
    private static View apCameraCard(MainActivity[] main, int id) throws InterruptedException {
        DeviceListBean.DeviceDataBean camera = new DeviceListBean.DeviceDataBean();
        // This code also appears in the hotspot names of the Wi-Fi tests ("Nax_A70001").
        camera.setDevicesCode("A70001");
        camera.setDevicesType("A7");
        // The delete flag "5" is the same value later passed to MyDbHelper.getLanIpcList to read
        // the camera back.
        camera.setDeleteFlag("5");
        MyDbHelper.insertOrUpdateIpc(camera);
        // windowFocusChanged(true) gives the activity's window focus after setup. The main array
        // hands the activity back to the caller.
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        View[] view = new View[1];
        // The one-element array lets the lambda keep the view it found. The wait ends only once
        // the view exists and is shown.
        StandIns.await(() -> (view[0] = main[0].findViewById(id)) != null && view[0].isShown());
        return view[0];
    }

    @Test
    public void anApCamerasCardOpensItsLiveViewWhileThePhoneIsOnItsHotspot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The connected SSID joins the Nax_ prefix to the camera's code A70001.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Nax_A70001".getBytes(StandardCharsets.UTF_8)).build());
        MainActivity[] home = new MainActivity[1];
        apCameraCard(home, R.id.ap_device_text).performClick();
        // StandIns.started yields the intent the home screen started for UdpDeviceActivity. Its
        // "data" extra carries the camera as JSON.
        Intent live = StandIns.started(home[0], UdpDeviceActivity.class);
        assertTrue(live.getBooleanExtra("apMode", false));
        assertEquals("A70001", new JSONObject(live.getStringExtra("data")).getString("devicesCode"));
    }

    @Test
    public void anApCamerasEditButtonShowsItsTypeAndItsConfirmOffersTheRemoval() throws Exception {
        MainActivity[] home = new MainActivity[1];
        apCameraCard(home, R.id.iv_ap_edit).performClick();
        MainActivity main = home[0];
        // The edit button's dialog is read right after the click, with no idling between them.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(tip), tip instanceof TipApCommonDialog);
        assertEquals(main.getString(R.string.index_deviceType) + "A7",
                ((TextView) tip.findViewById(R.id.tv_ap_common_context_1)).getText().toString());
        tip.findViewById(R.id.btn_confirm).performClick();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.setTing_confirmRemove), shadowOf(remove).getMessage().toString());
        // In this dialog the negative button carries the removal. Idling runs the work it posts
        // before the database is read.
        remove.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no camera with delete flag "5" is left.
        assertNull(MyDbHelper.getLanIpcList("5"));
    }

    private static ScanResult hotspot(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last part of the BSSID is the SSID's length. "home" gives 02:00:00:00:00:04, and a
        // ten-character name gives 02:00:00:00:00:010.
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.frequency = 2437;
        // The capabilities string marks a WPA2 network that takes a pre-shared key.
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @Test
    public void anApCameraOutOfReachListsTheHotspotsAndJoinsThePickedOneWithItsPassword() throws Exception {
        // a phone that has been up a while (the joins are spaced by the time since boot)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two of the three results carry the Nax_ prefix. "Nax_A70009" is the one the test picks.
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot("Nax_A70001"), hotspot("home"), hotspot("Nax_A70009")));
        apCameraCard(new MainActivity[1], R.id.ap_device_text).performClick();
        // the phone's scan ends
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Dialog list = shownWithItsList(WifiNaxDialog.class);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string. The first match is
        // tapped.
        list.getWindow().getDecorView().findViewsWithText(found, "Nax_A70009", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog password = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(password), password instanceof TipApPassInputDialog && password.isShowing());
        ((EditText) password.findViewById(R.id.tv_wifi_name)).setText("12345678");
        password.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // WifiConfiguration stores SSID and preSharedKey wrapped in double quotes, which is why
        // the expected values include them.
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Nax_A70009\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);
    }

    @Test
    public void exchangingWithTooFewPointsOffersTheSignInAndItsButtonStartsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Thread.sleep(2100); // the click debounce of the screens
        // The tab at ll_item3 brings up the WelfareFragment that is looked up below.
        main.findViewById(R.id.ll_item3).performClick();
        // the new user's points (none) and check-ins are in
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("ApiAppUserPointsGains/search")));
        shadowOf(Looper.getMainLooper()).idle();
        // findFirst().get() throws if no WelfareFragment is attached.
        View welfare = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.syrerix.fragment.WelfareFragment).findFirst().get().getView();
        RecyclerView offers = welfare.findViewById(R.id.recyclerView);
        offers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        offers.layout(0, 0, 1080, 2000);
        ArrayList<Object> adModes = new ArrayList<>();
        // Records each new adMode value written to the "config" preferences, in order.
        android.content.SharedPreferences.OnSharedPreferenceChangeListener watch = (prefs, key) -> {
            if ("adMode".equals(key)) adModes.add(prefs.getAll().get(key));
        };
        // SharedPreferences holds its listeners weakly. The local variable keeps this one alive
        // for the test, and it is registered before the clicks so both writes are caught.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(watch);
        // Uses the exchange button of the first offer row.
        offers.getChildAt(0).findViewById(R.id.btn_immediate_exchange).performClick();
        Dialog points = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(points), points instanceof PointsDialog && points.isShowing());
        points.findViewById(R.id.ll_immediate_sign_in).performClick();
        assertFalse(points.isShowing());
        // the sign-in's rewarded ad is asked for (adMode 1), and its wait ends when none fills (0)
        assertEquals(Arrays.asList(1, 0), adModes);
    }

    @Test
    public void aDeviceFoundNearbyIsOfferedAndItsButtonOpensTheDirectLink() throws Exception {
        for (String permission : new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) {
            // Grants the Bluetooth scan, Bluetooth connect and both location permissions one at a
            // time.
            shadowOf(app).grantPermissions(permission);
        }
        // as the sign-in leaves it: the nearby-device prompt is on
        SharedPreUtil.saveString(app, "bluetoothState", "1");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter's shadow is enabled before the screen is built, so the screen can
        // start a low-energy scan.
        shadowOf(adapter).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Waits until the screen has registered a low-energy scan callback.
        StandIns.await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice camera = adapter.getRemoteDevice("02:00:00:00:00:A9");
        shadowOf(camera).setName("A9_1234");
        // Calls the screen's callback directly with the device, an RSSI of -40 and an empty scan
        // record.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(camera, -40, new byte[0]);
        StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof TipHomeDeviceDialog);
        Dialog tip = ShadowDialog.getLatestDialog();
        // a camera that binds itself to the user meanwhile is listed under the prompt once its bound page closes
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(standIns.backend.url() + "/dev/bind?devicesCode=5c0031&devicesType=monitor2"
                + "&devicesName=Porch&userId=" + SharedPreUtil.getString(app, "userid", "")).post(okhttp3.RequestBody.create(new byte[0])).build()).execute().close();
        // Posts EVENT_DEVICE_UPDATE on the default EventBus.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.syrerix.bean.AnyEventType(Config.EVENT_DEVICE_UPDATE, 0, ""));
        // Waits until the name "Porch" appears anywhere in the home screen's view tree.
        StandIns.await(() -> ScreenRig.shows(main.getWindow().getDecorView(), "Porch"));
        // a name outside the A9 family gets the rotating camera's panel
        assertTrue(tip.findViewById(R.id.tv_home_device_show_min).isShown());
        tip.findViewById(R.id.tv_home_device_show_min).performClick();
        assertFalse(tip.isShowing());
        // The panel's button closes the dialog and starts WiFiDirectActivity.
        assertNotNull(StandIns.started(main, WiFiDirectActivity.class));
    }

    @Test
    public void aUserWhoBoundACameraYesterdayIsOfferedTheFreeCloudAndItsClaimShowsTheAdThenThePrizeDraw() throws Exception {
        // as the home screen leaves it once the user's camera is listed
        SharedPreUtil.saveString(app, "SP_ACTIVE_CLAIM_STATUS", "{\"isNotInterestedOne\":false,\"notInterestedTimeOne\":0,"
                + "\"isNotInterestedTow\":false,\"notInterestedTimeTow\":0,\"isBindDevice\":true,\"bindDeviceTime\":"
                + (System.currentTimeMillis() - 24 * 3600 * 1000L) + ",\"activateTime\":0,\"claimTime\":0}");
        // the app's first home screen of this run, with ADP started as a later start does
        standIns.ads.configs.put(AdpAdInitUtil.ADP_APP_ID, AppStartTest.ADP_CONFIG);
        MyApp.initAdp(app);
        StandIns.await(ADP::isInitSuccess);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof ClaimCloudDialog);
        Dialog claim = ShadowDialog.getLatestDialog();
        assertTrue(claim.isShowing());
        claim.findViewById(R.id.btnClickToClaim).performClick();
        assertFalse(claim.isShowing());
        // The claim sets adMode to 1 as soon as it is clicked.
        assertEquals(1, SharedPreUtil.getInt(app, "adMode", 0));
        // Waits until a request containing lotteryClick reaches the backend.
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.contains("lotteryClick")));
        // the rewarded ad shows; once the user closes it, the prize draw page opens
        StandIns.shownAd().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(StandIns.started(main, ActiveWebViewActivity.class));
    }

    @Test
    public void inTheAlbumsSelectionATapTicksASnapshotAndTheDeleteRemovesOnlyThatOne() throws Exception {
        // two snapshots as the live view saves them, in the app's pictures folder
        File images = new File(Config.getAppPicturesDirectory(app), "images");
        // mkdirs also creates missing parent folders. Its result is not checked, so a folder left
        // over from an earlier test is fine.
        images.mkdirs();
        File older = new File(images, "20261216103000.jpg");
        File newer = new File(images, "20261216110000.jpg");
        for (File snapshot : new File[] {older, newer}) {
            // Writes the same four bytes into each file.
            Files.write(snapshot.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // the home screen sets this path once a process; tests share one process, so it is set here as it would be
        Config.CACHE_IMG_PATH = images.getPath() + "/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The tab at ll_item2 opens the album holding the AssNineGridView.
        main.findViewById(R.id.ll_item2).performClick();
        // The grid is looked up again on each poll and must hold one child per snapshot, two in
        // all.
        StandIns.await(() -> {
            AssNineGridView grid = main.findViewById(R.id.angv);
            return grid != null && grid.getChildCount() == 2;
        });
        Thread.sleep(2100); // the click debounce of the screens
        // chooseAlbum switches the album into selection mode.
        main.findViewById(R.id.chooseAlbum).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View first = ((AssNineGridView) main.findViewById(R.id.angv)).getChildAt(0);
        // In selection mode a tap on a thumbnail does not open MediaPreviewActivity.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(StandIns.started(main, MediaPreviewActivity.class));
        // A second debounce wait, since the delete button is clicked soon after the album's
        // earlier clicks.
        Thread.sleep(2100);
        main.findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The grid's first child is the snapshot named "newer": only that file is removed and
        // "older" remains.
        assertFalse(newer.exists());
        assertTrue(older.exists());
    }
}
