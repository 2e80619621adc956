package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.uniplugin.UniHost;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** The plug-in's live page, as the uni-app opens it: its quality sheet hands the picked grade to the camera, a tap on the picture slides its bars, and its settings control opens the device settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveStreamDialogsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own camera. Its code
     * "5b02" matches devicesCode in the plug-in call.
     */
    private final CameraStandIn camera = new CameraStandIn("5b02");
    private UniHost host;

    @After
    public void tearDown() throws Exception {
        // The host is destroyed and the camera stopped before the settle wait, so the callbacks
        // they post run within this test.
        host.destroy();
        camera.stop();
        // the camera's last answers land on the main thread now, not in the next test's
        long settled = System.currentTimeMillis() + 300;
        // settled is 300 ms after now. Each await round idles the looper for 10 ms and sleeps 10
        // ms, so about fifteen rounds pass before the condition holds.
        await(() -> System.currentTimeMillis() > settled);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 3000 rounds. In each, idleFor advances the paused main looper by 10 ms and
        // runs what falls due, and Thread.sleep gives background threads real time. That allows
        // about 30 s of looper time before the "timed out" failure.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The live page as the uni-app opens it for the camera in AP mode, once it is connected. */
    private SyrerixLiveStreamActivity openLive() throws Exception {
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        // start(0) returns the port the camera listens on, which becomes the gateway port.
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A plain activity hosts the UniHost, and the plug-in's start is recorded on this
        // activity's shadow.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(page, null);
        // The JSON's devicesCode matches the camera. devicesName and devicesType are the values
        // the info page shows later.
        host.call("SyrerixAVModule.gotoLivestreamPage {\"uid\":\"uid1\",\"pwd\":\"t\",\"devicesCode\":\"5b02\",\"tarPwd\":\"d\",\"isApMode\":true,\"devicesName\":\"Porch\",\"devicesType\":\"A9\",\"isBindUser\":1}");
        Intent started = shadowOf(page).getNextStartedActivity();
        // The page is built from the exact intent the module started, so it gets the module's
        // extras.
        SyrerixLiveStreamActivity live = Robolectric.buildActivity(SyrerixLiveStreamActivity.class, started).setup().get();
        // the page connects to the camera once it may record sound
        await(() -> !camera.requests.isEmpty());
        return live;
    }

    @Test
    public void tappingThePictureSlidesTheBarsAwayAndTheNextTapBack() throws Exception {
        SyrerixLiveStreamActivity live = openLive();
        View top = live.findViewById(R.id.layout_top);
        View bottom = live.findViewById(R.id.layout_bottom);
        // The bars get explicit bounds so each is 100 px tall. The slide is expected to move the
        // top bar by -100 and the bottom bar by +100, matching those heights.
        top.layout(0, 0, 1080, 100);
        bottom.layout(0, 1800, 1080, 1900);
        View picture = live.findViewById(R.id.video_view);
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 300 ms of looper time lets the slide animation finish before translationY is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(-100f, top.getTranslationY(), 0);
        assertEquals(100f, bottom.getTranslationY(), 0);
        // A second press slides the bars back to translation 0.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, top.getTranslationY(), 0);
    }

    @Test
    public void theQualitySheetSendsThePickedGrade() throws Exception {
        SyrerixLiveStreamActivity live = openLive();
        live.findViewById(R.id.btn_hd).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(sheet), sheet.isShowing());
        String[] levels = live.getResources().getStringArray(R.array.video_level);
        ArrayList<View> rows = new ArrayList<>();
        // The row is found by its label from R.array.video_level, here the second entry.
        sheet.getWindow().getDecorView().findViewsWithText(rows, levels[1], View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // the sheet counts from 1, the camera's grades from 0
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 201 && r.optInt("speedGrade", -1) == 1));
    }

    /** The settings screen the settings control opens, once it has stopped the stream and read the camera's state. */
    private SyrerixDeviceSettingActivity openSettings(SyrerixLiveStreamActivity live) throws Exception {
        // Waits for a code 3 request. It then counts the code 4 requests already sent, so the
        // later wait needs one sent after the click.
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 3));
        long stateReads = camera.requests.stream().filter(r -> r.optInt("code") == 4).count();
        live.findViewById(R.id.btn_setting).performClick();
        // The settings screen is built from the intent the live page started for it.
        SyrerixDeviceSettingActivity settings = Robolectric.buildActivity(SyrerixDeviceSettingActivity.class,
                shadowOf(live).getNextStartedActivity()).setup().get();
        await(() -> camera.requests.stream().filter(r -> r.optInt("code") == 4).count() > stateReads);
        // Passes when no dialog has been shown or the latest one has been dismissed.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    @Test
    public void theSettingsScreenOpensAndItsInfoPageShowsTheCamerasInfo() throws Exception {
        SyrerixDeviceSettingActivity settings = openSettings(openLive());
        // in AP mode the network row names the camera's own network
        String[] networks = settings.getResources().getStringArray(R.array.network_type);
        // The network row is expected to show the second entry of R.array.network_type.
        assertEquals(networks[1], ((TextView) settings.findViewById(R.id.network_set)).getText().toString());
        settings.findViewById(R.id.device_info).performClick();
        SyrerixDeviceSettingInfoActivity info = Robolectric.buildActivity(SyrerixDeviceSettingInfoActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Porch", ((TextView) info.findViewById(R.id.custom_device_name)).getText().toString());
        assertEquals("A9", ((TextView) info.findViewById(R.id.custom_device_model)).getText().toString());
        assertEquals("5b02", ((TextView) info.findViewById(R.id.custom_device_serial)).getText().toString());
        // The firmware version shown must equal the "version" field of the camera's info.
        assertEquals(camera.info().getString("version"), ((TextView) info.findViewById(R.id.custom_device_firmware_version)).getText().toString());
    }

    @Test
    public void theNetworkPageSendsTheChosenWifiAndOnTheCamerasAnswerClosesTheLink() throws Exception {
        SyrerixDeviceSettingActivity settings = openSettings(openLive());
        settings.findViewById(R.id.network_set).performClick();
        SyrerixDeviceSettingNetworkActivity network = Robolectric.buildActivity(SyrerixDeviceSettingNetworkActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ExpandableListView groups = network.findViewById(R.id.list_view);
        // Runs pending work so the expandable list has its group rows before they are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // the camera is in AP mode: the user picks the Wi-Fi group instead
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Only the SSID of each scan result is set, and that is all the spinner rows use.
        shadowOf(wifi).setScanResults(List.of(office, home));
        // Location permission is granted after the scan results are set and before the spinner
        // opens its list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MaterialSpinner spinner = (MaterialSpinner) groups.getChildAt(1).findViewById(R.id.spinner);
        // MaterialSpinner opens its popup on ACTION_UP, so a lone up event is enough. The wait
        // holds until the popup shows.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        await(() -> spinner.getPopupWindow().isShowing());
        ListView rows = spinner.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by item text. performItemClick takes a null view, with the position
            // used as both position and id.
            if ("HomeNet".equals(rows.getAdapter().getItem(i))) rows.performItemClick(null, i, i);
        }
        // the Wi-Fi group's rows: the network, then the password
        ((EditText) groups.getChildAt(2).findViewById(R.id.edit_text)).setText("secret1");
        network.findViewById(R.id.btn_save).performClick();
        // The camera's settings use short keys, filled here as s = "HomeNet", p = "secret1" and u
        // = "uid1". The uid comes from the plug-in call.
        await(() -> "HomeNet".equals(camera.settings.get("s")));
        assertEquals("secret1", camera.settings.get("p"));
        assertEquals("uid1", camera.settings.get("u"));
        // on the camera's answer the page marks it restarting and tells the user the network has switched
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 299));
        // After the code 299 request, SyrerixDeviceManager records the new Wi-Fi name for "5b02".
        assertEquals("HomeNet", SyrerixDeviceManager.instance().getDeviceWiFiName("5b02"));
        // The cast is to the AndroidX AlertDialog, and its message is read through
        // android.R.id.message.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(network.getString(R.string.dlg_network_switched), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert sends a broadcast with the action receiver_action_finish_b.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "receiver_action_finish_b".equals(i.getAction())));
    }
}
