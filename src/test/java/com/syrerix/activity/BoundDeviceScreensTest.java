package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.location.LocationManager;
import android.os.Looper;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.bean.DeviceBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.WebSocketUtil;
import com.syrerix.fragment.WelfareFragment;
import com.syrerix.v720.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import backend.BackendStandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens of a signed-in user with a bound device, against the backend stand-in: adding a device
 * (the Wi-Fi the camera is to join, naming it once bound), the prize draw, points redemption and history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoundDeviceScreensTest {
    private BackendStandIn server;
    private WebSocketUtil socket;
    private CameraStandIn camera;
    private ActivityController<SearchDevicesActivity> searchScreen;
    private byte[] written;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        System.setProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY, server.url());
        Application app = RuntimeEnvironment.getApplication();
        // each test has its own Application; the app keeps the first one it was given
        Field context = SharedPreUtil.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        SharedPreUtil.init(app);
        // as the app's start does
        com.syrerix.common.view.Global.init(app);
        StandIns.noClickYet();
        post("app/api/ApiAppUser/register?phone=1301&pwd=123456&app=v720");
        Map<String, Object> user = server.users.get("1301");
        post("dev/bind?devicesCode=5c0001&devicesName=5c0001&userId=" + user.get("userId"));
        SharedPreUtil.saveString(app, "tocket", (String) user.get("token"));
    }

    @After
    public void tearDown() throws Exception {
        if (socket != null) socket.Cancel();
        if (camera != null) camera.stop();
        // the search screen has finished: Android ends it
        if (searchScreen != null) searchScreen.pause().stop().destroy();
        System.clearProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY);
        server.stop();
    }

    private void post(String path) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/" + path)
                .post(RequestBody.create(new byte[0])).build()).execute().close();
    }

    /** The add-device screens, from the home screen's menu, up to the Wi-Fi chosen written to a camera found over Bluetooth. */
    private SearchDevicesActivity writeWifiToCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPreUtil.saveString(app, "userid", (String) server.users.get("1301").get("userId"));
        socket = new WebSocketUtil();
        socket.initSocket("wss://api.example/app/api/webSocket?token=" + server.users.get("1301").get("token"));
        ScanScreensTest.waitUntil(() -> socket.status == 1);

        // the home screen's menu, "add device", then "add device" and the reset guide
        ActivityController<MainActivity> homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeScreen.get();
        home.findViewById(R.id.menu_option).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_add_device).performClick();
        // the home screen goes to the background
        homeScreen.pause().stop();
        searchScreen = Robolectric.buildActivity(SearchDevicesActivity.class, StandIns.started(home, SearchDevicesActivity.class)).setup();
        SearchDevicesActivity search = searchScreen.get();
        search.findViewById(R.id.add_device_layout).performClick();
        Intent typeIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        DeviceTypeSelectionActivity type = Robolectric.buildActivity(DeviceTypeSelectionActivity.class, typeIntent).setup().get();
        type.findViewById(R.id.add_device_layout).performClick();
        Intent resetIntent = shadowOf(type).getNextStartedActivityForResult().intent;
        ResetDeviceActivity reset = Robolectric.buildActivity(ResetDeviceActivity.class, resetIntent).setup().get();
        reset.findViewById(R.id.btn_immediate_exchange).performClick();
        Intent started = shadowOf(reset).getNextStartedActivityForResult().intent;
        NetworkSelectionActivity selection = Robolectric.buildActivity(NetworkSelectionActivity.class, started).setup().get();
        ((EditText) selection.findViewById(R.id.et_num2)).setText("HomeWiFi");
        ((EditText) selection.findViewById(R.id.passwordEditText)).setText("secret12");
        selection.findViewById(R.id.next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // the Wi-Fi chosen comes back with result 100 through each screen
        shadowOf(reset).receiveResult(started, 100, shadowOf(selection).getResultIntent());
        assertEquals(100, shadowOf(reset).getResultCode());
        shadowOf(type).receiveResult(resetIntent, 100, shadowOf(reset).getResultIntent());
        assertTrue(type.isFinishing());
        shadowOf(search).receiveResult(typeIntent, 100, shadowOf(type).getResultIntent());

        // the camera shows up in the Bluetooth scan, is written the Wi-Fi and binds itself to the user
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("02:00:00:00:5C:10");
        shadowOf(device).setName("NAX_2cam");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FFF9-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        written = shadowOf(gatt).getLatestWrittenBytes();
        return search;
    }

    /** The camera, written the Wi-Fi chosen, joins it and binds itself to the user. */
    private SearchDevicesActivity addCamera(String devId) throws Exception {
        SearchDevicesActivity search = writeWifiToCamera();
        camera = new CameraStandIn(devId);
        camera.start(0);
        assertEquals("HomeWiFi", camera.joinWifi(written, server.url()));
        return search;
    }

    @Test
    public void aCameraFoundOverBluetoothJoinsTheChosenWifiAndBindsThenTheCloudPageOpens() throws Exception {
        SearchDevicesActivity search = addCamera("5c0010");
        // a cloud camera: the app offers its cloud storage
        Intent[] cloud = new Intent[1];
        ScanScreensTest.waitUntil(() -> (cloud[0] = StandIns.started(search, CloudDevSuccessfullyBoundActivity.class)) != null);
        CloudDevSuccessfullyBoundActivity page = Robolectric.buildActivity(CloudDevSuccessfullyBoundActivity.class, cloud[0]).setup().get();
        assertEquals("5c0010", page.getIntent().getStringExtra("devId"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void boundDeviceIsMovedToAnotherWifi() throws Exception {
        DeviceBean device = new DeviceBean();
        device.setDeviceId("5c0001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkChangeActivity.class).putExtra("deviceBean", device);
        NetworkChangeActivity activity = Robolectric.buildActivity(NetworkChangeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_num2)).setText("OfficeWiFi");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("secret34");
        activity.findViewById(R.id.next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Map<?, ?> settings = (Map<?, ?>) server.devices.get("5c0001").get("settings");
        ScanScreensTest.waitUntil(() -> "OfficeWiFi".equals(settings.get("s")));
        assertEquals("OfficeWiFi", settings.get("s"));
        assertEquals("secret34", settings.get("p"));
    }

    @Test
    public void installGuideNamesTheBoundDevice() throws Exception {
        // a camera of the "62" kind has no cloud offer: the install guide follows its binding
        SearchDevicesActivity search = addCamera("620010");
        Intent[] guide = new Intent[1];
        ScanScreensTest.waitUntil(() -> (guide[0] = StandIns.started(search, InstallGuideActivity.class)) != null);
        InstallGuideActivity activity = Robolectric.buildActivity(InstallGuideActivity.class, guide[0]).setup().get();
        activity.findViewById(R.id.office).performClick();
        activity.findViewById(R.id.btn_immediate_exchange).performClick();
        ScanScreensTest.waitUntil(() -> "Office".equals(server.devices.get("620010").get("devicesName")));
        assertEquals("Office", server.devices.get("620010").get("devicesName"));
        // the guide's last page closes
        InstallGuideFinishActivity finished = Robolectric.buildActivity(InstallGuideFinishActivity.class,
                StandIns.started(activity, InstallGuideFinishActivity.class)).setup().get();
        finished.findViewById(R.id.complete).performClick();
        assertTrue(finished.isFinishing());
    }

    @Test
    public void failedBindingOffersSupportInTheBrowser() throws Exception {
        // a browser on the phone
        ComponentName browserApp = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, filter);
        // a camera that never binds: the search gives up when the user's device list has not grown
        SearchDevicesActivity search = writeWifiToCamera();
        // the home screen has counted the user's devices
        ScanScreensTest.waitUntil(() -> SharedPreUtil.getInt(search, "DeviceListSize", 0) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(35));
        Intent[] failed = new Intent[1];
        ScanScreensTest.waitUntil(() -> (failed[0] = StandIns.started(search, InstallGuideFalseActivity.class)) != null);
        InstallGuideFalseActivity activity = Robolectric.buildActivity(InstallGuideFalseActivity.class, failed[0]).setup().get();
        // a tap a while after the page opened (taps are spaced 2 s of the wall clock apart)
        Thread.sleep(2100);
        activity.findViewById(R.id.complete1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/kf.html"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prizeDrawPageTalksToTheAppThroughItsBridge() throws Exception {
        // a user who has played the draw once (its page left the draw's id) taps the welfare tab's prize draw
        SharedPreUtil.saveString(RuntimeEnvironment.getApplication(), "pid", "cloud7");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.TextView draw = openWelfare(home).findViewById(R.id.btnPrizeDraw);
        StandIns.await(() -> home.getString(R.string.NAX_text_335).contentEquals(draw.getText()));
        draw.performClick();
        ActiveWebViewActivity activity = Robolectric.buildActivity(ActiveWebViewActivity.class,
                StandIns.started(home, ActiveWebViewActivity.class)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/prize_draw/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("prize_draw/index.html"));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        bridge.getClass().getMethod("setPid", String.class).invoke(bridge, "{\"pid\":\"cloud30\",\"count\":1}");
        assertEquals("cloud30", SharedPreUtil.getString(activity, "pid", ""));
        bridge.getClass().getMethod("receiveAward").invoke(bridge);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectDevicesPrizeDrawActivity.class.getName(), next.getComponent().getClassName());

        // the prize goes onto a device of the user's (only ids of the "5c" kind take it)
        server.devices.get("5c0001").put("id", "5c0001");
        SelectDevicesPrizeDrawActivity choice = Robolectric.buildActivity(SelectDevicesPrizeDrawActivity.class, next).setup().windowFocusChanged(true).get();
        RecyclerView list = choice.findViewById(R.id.recyclerView);
        ScanScreensTest.waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ScanScreensTest.waitUntil(choice::isFinishing);
        assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("ApiActive/useActiveItem")));
        assertEquals("", SharedPreUtil.getString(choice, "pid", ""));
        // the drawn 30 days of cloud storage are the device's: the service reports its cloud storage open
        String cloud = new OkHttpClient().newCall(new Request.Builder().url(server.url()
                + "/app/api/ApiCloudStorageServer/getDevCloudStorage?devicesCode=5c0001").build()).execute().body().string();
        assertTrue(cloud, cloud.contains("\"isOpen\":1"));
    }

    @Test
    public void redeemsPointsOntoTheChosenDevice() throws Exception {
        // a user with points picks the message-record reward on the home screen's welfare tab
        server.users.get("1301").put("point", 100);
        chooseDeviceFor(R.id.tv_message_record);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // the item's 50 points are taken and the exchange is kept in the points history
        ScanScreensTest.waitUntil(() -> !server.points.isEmpty());
        assertEquals(50, server.users.get("1301").get("point"));
        assertEquals("1", server.points.get(0).get("itemId"));
    }

    @Test
    public void cloudStorageRewardGoesOntoADeviceOnTheThreeDaysItKeepsWithoutAPaidPackage() throws Exception {
        server.users.get("1301").put("point", 100);
        server.devices.get("5c0001").put("devicesType", "monitor2"); // a camera with cloud storage
        chooseDeviceFor(R.id.tv_cloud_storage);
        // the device's service days are asked first, and 3 lets the exchange be confirmed
        ScanScreensTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof com.syrerix.dialog.SelectDeviceTipsDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ScanScreensTest.waitUntil(() -> !server.points.isEmpty());
        assertEquals("2", server.points.get(0).get("itemId"));
    }

    /** Picks the first reward of that tab of the welfare page, and the bound device in the list it opens. */
    private void chooseDeviceFor(int tab) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View welfare = openWelfare(home);
        welfare.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rewards = welfare.findViewById(R.id.recyclerView);
        rewards.getChildAt(0).findViewById(R.id.btn_immediate_exchange).performClick();
        Intent intent = StandIns.started(home, SelectDevicesActivity.class);
        SelectDevicesActivity activity = Robolectric.buildActivity(SelectDevicesActivity.class, intent).setup().windowFocusChanged(true).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        ScanScreensTest.waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** The home screen's welfare tab. */
    private static android.view.View openWelfare(MainActivity home) {
        home.findViewById(R.id.ll_item3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WelfareFragment).findFirst().get().getView();
    }

    @Test
    public void pointsHistoryShowsEarnedAndExchangedPoints() throws Exception {
        String userId = (String) server.users.get("1301").get("userId");
        server.points.add(Map.of("userId", userId, "createTime", System.currentTimeMillis() - 1000, "point", 10, "notes", "签到视频广告激励"));
        server.points.add(Map.of("userId", userId, "createTime", System.currentTimeMillis(), "itemId", "2", "devId", "5c0001"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View welfare = openWelfare(home);
        // once the page shows the balance (none left), the history opens with the total earned
        ScanScreensTest.waitUntil(() -> !"Points".contentEquals(((TextView) welfare.findViewById(R.id.points)).getText()));
        welfare.findViewById(R.id.tv_points).performClick();
        MyPointsActivity history = Robolectric.buildActivity(MyPointsActivity.class, StandIns.started(home, MyPointsActivity.class)).setup().get();
        assertEquals("10", ((TextView) history.findViewById(R.id.total_points)).getText().toString());
        // each day's records under its date: the sign-in reward first, then the exchange on its own tab
        TextView earned = row(history, R.id.points_text);
        assertEquals("+10", earned.getText().toString());
        assertEquals(history.getString(R.string.NAX_text_284), row(history, R.id.title_text).getText().toString());
        history.findViewById(R.id.exchange_record_tv).performClick();
        TextView exchanged = row(history, R.id.exchange_title_tv);
        assertEquals(history.getString(R.string.NAX_text_81) + "  3" + history.getString(R.string.day), exchanged.getText().toString());
    }

    /** The first record of the history's first day, once the list shows it. */
    private static TextView row(MyPointsActivity history, int id) throws Exception {
        RecyclerView days = history.findViewById(R.id.recyclerView);
        ScanScreensTest.waitUntil(() -> {
            days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            days.layout(0, 0, 1080, 2000);
            return days.getChildCount() > 0 && days.getChildAt(0).findViewById(id) != null;
        });
        return days.getChildAt(0).findViewById(id);
    }
}
