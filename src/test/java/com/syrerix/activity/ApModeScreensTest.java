/*
 * Drives the AP-mode screens in Robolectric against a CameraStandIn that listens on loopback,
 * pointing SyrerixRtcEngine's static AP gateway host and port at it before each test and putting
 * them back after. openWiFiDirect grants the location and Bluetooth permissions, turns GPS and
 * Bluetooth on, and seeds a Wi-Fi scan with one network. It then walks from MainActivity's menu
 * through the search and device-type screens to WiFiDirectActivity. joinHotspot ends that scan,
 * reports the camera's SSID as joined and waits for the screen under test to be started. The tests
 * build that screen from the captured intent and wait for the camera to be asked for its stream
 * and for NaxPlayer to hold a frame.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.dialog.LoadingDialog;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import standin.CameraStandIn;

/** The AP-mode screens against the stand-in camera at the AP gateway setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApModeScreensTest {
    /**
     * The id is the one the tests expect back: the hotspot SSID is "Nax_" followed by it, and the
     * found device's JSON must carry it as devId or devicesCode.
     */
    private final CameraStandIn camera = new CameraStandIn("5E0001");
    /**
     * The engine's gateway fields are static, so they are saved here and restored in tearDown;
     * otherwise the loopback values would carry into later tests in the process.
     */
    private String host;
    private int port;
    /**
     * Set by openWiFiDirect; it stays null if a test fails before getting there, hence the null
     * check in tearDown.
     */
    private ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        host = SyrerixRtcEngine.apGatewayHost;
        port = SyrerixRtcEngine.apGatewayPort;
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        // The engine is aimed at loopback and at whatever port the camera reports it is listening
        // on.
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        if (rig != null) rig.stop();
        // Restored only after the camera and rig are stopped.
        SyrerixRtcEngine.apGatewayHost = host;
        SyrerixRtcEngine.apGatewayPort = port;
    }

    @Test
    public void aRotatingCameraFoundAtItsHotspotOpensItsLiveView() throws Exception {
        // With this model the hotspot flow is expected to open ApRotateDeviceActivity, which is
        // the class joinHotspot waits for.
        camera.model = "S8";
        Robolectric.buildActivity(ApRotateDeviceActivity.class, joinHotspot(ApRotateDeviceActivity.class)).setup();
        // Both must hold: a stream request reached the camera, and NaxPlayer decoded a frame with
        // a nonzero width.
        StandIns.await(() -> streamed() && NaxPlayer.getInstance().getVideoFrame(0).width > 0);
    }

    /** Whether the camera was asked for its live audio and video. */
    private boolean streamed() {
        // A single matching request in the camera's log is enough, because anyMatch stops at the
        // first hit.
        return camera.requests.stream().anyMatch(r -> r.has("devTarget") && r.optInt("code") == 3);
    }

    /** From the home screen's menu to the Wi-Fi direct screen, where the phone joins the camera's hotspot and the camera's screen opens. */
    private Intent joinHotspot(Class<?> screen) throws Exception {
        WiFiDirectActivity direct = openWiFiDirect("Nax_5E0001");
        // the phone's Wi-Fi: the scan ends, and the joined network is the camera's hotspot
        Application app = RuntimeEnvironment.getApplication();
        // Ends the scan, so the screen reads the one result that openWiFiDirect put in.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The SSID is set only after the scan, as when the phone joins the network it has just
        // found.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder().setSsid("Nax_5E0001".getBytes(StandardCharsets.UTF_8)).build());
        Intent[] card = new Intent[1];
        // A one-slot array lets the lambda store the intent; the null check short-circuits once it
        // is found, so later polls keep the first intent.
        StandIns.await(() -> card[0] != null || (card[0] = StandIns.started(direct, screen)) != null);
        return card[0];
    }

    /** From the home screen's menu to the Wi-Fi direct screen, its scan seeing the one network named. */
    private WiFiDirectActivity openWiFiDirect(String seen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is needed for Wi-Fi scan results, and the Bluetooth pair covers the
        // scanning and connecting that the search screen also does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = seen;
        hotspot.BSSID = "02:00:00:00:5e:01";
        // "[ESS]" with no WPA or WEP entry describes an open network, as a camera hotspot is.
        hotspot.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(List.of(hotspot));
        // a phone that has been up a while (the app spaces out its Wi-Fi connects)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // the home screen's menu, "add device", then the hotspot camera's type
        rig = new ScreenRig("5c0001", "{}");
        ActivityController<MainActivity> homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeScreen.get();
        home.findViewById(R.id.menu_option).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_add_device).performClick();
        // The home screen is paused and stopped, as it would be once the search screen covers it.
        homeScreen.pause().stop();
        SearchDevicesActivity search = rig.follow(home, SearchDevicesActivity.class);
        rig.tap(search, R.id.add_device_layout);
        // The search screen starts the type screen for a result, so its intent comes from the
        // for-result queue.
        DeviceTypeSelectionActivity type = Robolectric.buildActivity(DeviceTypeSelectionActivity.class,
                shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
        rig.tap(type, R.id.ear_picking);
        return rig.follow(type, WiFiDirectActivity.class);
    }

    @Test
    public void aCameraHotspotWhoseCameraDoesNotAnswerFallsBackToTheManualPage() throws Exception {
        // With the camera gone, nothing answers at the gateway. The test's only check is
        // joinHotspot's await, which passes only once the manual page is started.
        camera.stop();
        joinHotspot(WiFiDirectConnectionActivity.class);
    }

    @Test
    public void withNoCameraHotspotInTheScanTheManualPageSendsTheUserToWifiSettingsThenFindsTheCamera() throws Exception {
        // An SSID that is not the camera's, so the direct screen goes on to the manual page.
        WiFiDirectActivity direct = openWiFiDirect("Home");
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Intent[] next = new Intent[1];
        StandIns.await(() -> next[0] != null || (next[0] = StandIns.started(direct, WiFiDirectConnectionActivity.class)) != null);
        ActivityController<WiFiDirectConnectionActivity> page = Robolectric.buildActivity(WiFiDirectConnectionActivity.class, next[0]).setup();
        WiFiDirectConnectionActivity manual = page.get();
        rig.tap(manual, R.id.btn_go_connect);
        Intent settings = shadowOf(manual).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // in the phone's Wi-Fi settings the user joins the camera's hotspot, and the system reports the network
        page.pause();
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder().setSsid("Nax_5E0001".getBytes(StandardCharsets.UTF_8)).build());
        Network network = ShadowNetwork.newInstance(1);
        // Every registered callback is told the network is up, as the system would tell each of
        // them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        // Waits until the app's Wi-Fi state marks the joined network as the camera's hotspot,
        // before the page comes back.
        StandIns.await(() -> WifiStateUtil.latestSnapshot() != null && WifiStateUtil.latestSnapshot().nax);
        // back from the settings
        shadowOf(manual).receiveResult(settings, Activity.RESULT_CANCELED, null);
        page.resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The search runs behind a LoadingDialog that must already be showing on resume.
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        Intent[] device = new Intent[1];
        StandIns.await(() -> device[0] != null || (device[0] = StandIns.started(manual, ApDeviceActivity.class)) != null);
        assertEquals("5E0001", new JSONObject(device[0].getStringExtra("data")).getString("devId"));
        // Once the device screen opens, the loading dialog is gone and the manual page has
        // finished itself.
        assertTrue(!loading.isShowing() && manual.isFinishing());
    }

    @Test
    public void aCameraHotspotIsJoinedAndFoundThenItsCardOpensTheLiveView() throws Exception {
        ApDeviceActivity device = Robolectric.buildActivity(ApDeviceActivity.class, joinHotspot(ApDeviceActivity.class)).setup().get();
        device.findViewById(R.id.bt_start).performClick();
        Intent live = StandIns.started(device, UdpDeviceActivity.class);
        // The live view is told it runs in AP mode and is given the camera's code in its JSON
        // data.
        assertTrue(live.getBooleanExtra("apMode", false));
        assertEquals("5E0001", new JSONObject(live.getStringExtra("data")).getString("devicesCode"));
        // The screen is also given window focus, as a device gives it once the window is shown.
        UdpDeviceActivity screen = Robolectric.buildActivity(UdpDeviceActivity.class, live).setup().windowFocusChanged(true).get();
        // The loading overlay must also be hidden, so a frame alone does not pass.
        StandIns.await(() -> streamed() && NaxPlayer.getInstance().getVideoFrame(0).width > 0
                && screen.findViewById(R.id.ll_play_load).getVisibility() == android.view.View.GONE);
    }
}
