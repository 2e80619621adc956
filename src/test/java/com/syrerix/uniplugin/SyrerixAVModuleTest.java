/*
 * Runs SyrerixAVModule through UniHost against a CameraStandIn on 127.0.0.1. Each test checks what
 * the camera receives (camera.requests, camera.talkback) and what the host and the plug-in's pages
 * show. Every test starts from the AP-mode registration made in setUp. The page tests build the
 * live page from the intent gotoLivestreamPage starts, and from it the player or settings page.
 * The controllers are kept so tearDown can destroy the pages before the stream is stopped and the
 * device unregistered. Waits are polled with a bound of about 30 s.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.activity.SyrerixDeviceSettingActivity;
import com.syrerix.activity.SyrerixLiveStreamActivity;
import com.syrerix.activity.SyrerixPlayerActivity;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** SyrerixAVModule's session against the stand-in camera, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixAVModuleTest {
    /**
     * Prefix for the module's calls on the host.
     */
    private static final String AV = "SyrerixAVModule.";
    /**
     * The gotoLivestreamPage request for the camera in AP mode, without the connection details
     * setUp already registered.
     */
    private static final String AP_PAGE = "{\"uid\":\"uid1\",\"devicesCode\":\"5b01\",\"isApMode\":true,\"avMode\":3}";
    private final CameraStandIn camera = new CameraStandIn("5b01");
    private Activity activity;
    /**
     * The port returned by camera.start, passed to the engine both as the camera's TCP port and as
     * the gateway port.
     */
    private int port;
    private UniHost host;
    /**
     * Set only by the page helpers; tearDown destroys whichever are non-null.
     */
    private ActivityController<SyrerixLiveStreamActivity> livePage;
    private ActivityController<SyrerixPlayerActivity> playerPage;

    @Before
    public void setUp() throws Exception {
        // The camera is started before registering so its port can go into the registration.
        port = camera.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The intercom test needs the microphone, so RECORD_AUDIO is granted for every test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = new UniHost(activity, null);
        host.call(AV + "registerDevice {\"uid\":\"uid1\",\"pwd\":\"t\",\"devicesCode\":\"5b01\",\"tarPwd\":\"d\","
                + "\"isApMode\":true,\"host\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"avMode\":3}");
    }

    @After
    public void tearDown() throws Exception {
        // Pages go first so they release the session before the stream is stopped and the device
        // unregistered.
        if (playerPage != null) playerPage.destroy();
        if (livePage != null) livePage.destroy();
        host.call(AV + "stopStream 5b01");
        host.call(AV + "unregisterDevice 5b01");
        host.destroy();
        // The camera stops last, after everything that talks to it is closed.
        camera.stop();
        // events posted to the main thread are delivered before the next test resets its looper
        host.waitFor(null, 200);
    }

    @Test
    public void deviceOnlineOpensTheLiveStream() throws Exception {
        host.call(AV + "startStream 5b01");
        // Code 100 on liveConnectEvent is what this test takes as the device being online.
        assertNotNull(host.waitFor("global liveConnectEvent {\"code\":100}", 30000));
        // the stream request goes out after the event, on the engine's thread
        boolean asked = false;
        // Polls up to 300 times at 100 ms, about 30 s, for a request with code 3 that carries
        // "devTarget".
        for (int i = 0; i < 300 && !asked; i++) {
            asked = camera.requests.stream().anyMatch(r -> r.optInt("code") == 3 && r.has("devTarget"));
            if (!asked) {
                Thread.sleep(100);
            }
        }
        assertTrue(asked);
    }

    @Test
    public void intercomCarriesVoiceBothWaysWithTheApCamera() throws Exception {
        AtomicInteger heard = new AtomicInteger();
        // Counts only buffers with at least one non-zero byte, so silence written to the speaker
        // does not count as hearing the camera.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    heard.incrementAndGet();
                    return;
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        host.call(AV + "startStream 5b01");
        assertNotNull(host.waitFor("global liveConnectEvent", 30000));
        host.call(AV + "userCancelSilent");
        host.call(AV + "openGuestVoice");
        // Waits, for at most 1500 rounds of 20 ms, until the camera has received talkback and the
        // speaker has played sound.
        for (int i = 0; i < 1500 && (camera.talkback.size() == 0 || heard.get() == 0); i++) {
            host.waitFor(null, 20);
        }
        // Both directions are switched off and the static listener removed before asserting, so a
        // failure leaves no listener behind.
        host.call(AV + "userBeginSilent");
        host.call(AV + "muteGuestVoice");
        ShadowAudioTrack.removeAudioDataListener(speaker);
        assertTrue(camera.talkback.size() > 0);
        assertTrue(heard.get() > 0);
    }

    @Test
    public void livestreamPageShowsTheCameraAndItsCloseReachesThePage() throws Exception {
        host.call(AV + "gotoLivestreamPage {\"uid\":\"uid1\",\"devicesCode\":\"5b01\",\"isApMode\":true,\"avMode\":3}");
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The host must later be given the page's result under this same request code.
        assertEquals(1000, page.requestCode);
        // The live page reads the gateway address from these statics, so they must point at the
        // camera before the page is built.
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = port;
        SyrerixLiveStreamActivity live = Robolectric.buildActivity(SyrerixLiveStreamActivity.class, page.intent).setup().get();
        assertNotNull(host.waitFor("global liveConnectEvent {\"code\":100}", 30000));
        live.onBackPressed();
        // Passes the page's result back to the host as the activity result for the same request
        // code, after which SyrerixLiveClosed is expected.
        host.activityResult(page.requestCode, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        // The zero timeout expects the event to be there already.
        assertNotNull(host.waitFor("global SyrerixLiveClosed", 0));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 s, after which the condition is checked once more
        // for the assertion.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            host.waitFor(null, 10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private boolean asked(int code, String key, int value) {
        // A missing key reads as -1, so it only matches when value is -1.
        return camera.requests.stream().anyMatch(r -> r.optInt("code") == code && r.optInt(key, -1) == value);
    }

    /** The live page as the plug-in opens it, once the camera has told it its state. */
    private SyrerixLiveStreamActivity openLivePage(String request) throws Exception {
        // The module starts the page through the activity; the started intent is taken from the
        // shadow and built into a real page.
        host.call(AV + "gotoLivestreamPage " + request);
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = port;
        // The controller is kept in livePage so tearDown destroys the page.
        livePage = Robolectric.buildActivity(SyrerixLiveStreamActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        await(() -> SyrerixDeviceManager.instance().getDeviceSdDevStatus("5b01") == 1);
        return livePage.get();
    }

    /** The player opened from the live page's playback button, showing the camera's recordings. */
    private SyrerixPlayerActivity openPlayer(String request) throws Exception {
        SyrerixLiveStreamActivity live = openLivePage(request);
        // The player is started for a result from the live page, so its intent is taken from the
        // live page's shadow.
        live.findViewById(R.id.btn_playback).performClick();
        // Kept in playerPage so tearDown destroys it before the live page.
        playerPage = Robolectric.buildActivity(SyrerixPlayerActivity.class, shadowOf(live).getNextStartedActivityForResult().intent).setup();
        RecyclerView files = playerPage.get().findViewById(R.id.file_name_list);
        // the newest recording of the camera's SD card is asked for once its day's list is shown
        await(() -> files.getAdapter() != null && asked(406, "hours", 14));
        return playerPage.get();
    }

    @Test
    public void playbackButtonOpensThePlayerOnTheCamerasRecordings() throws Exception {
        SyrerixPlayerActivity player = openPlayer(AP_PAGE);
        // the live page leaves live for playback first
        assertTrue(camera.requests.stream().anyMatch(r -> r.optInt("code", -1) == 0));
        assertEquals("2024-05-01", ((TextView) player.findViewById(R.id.date_label)).getText().toString());
        RecyclerView files = player.findViewById(R.id.file_name_list);
        // The camera's listing for the shown day is expected to hold three recordings.
        assertEquals(3, files.getAdapter().getItemCount());
        // the record button shows its own state, not the screenshot button's
        player.findViewById(R.id.btn_record).performClick();
        assertTrue(player.findViewById(R.id.imgVideo).isSelected());
        assertFalse(player.findViewById(R.id.imgSavePic).isSelected());
    }

    /** A camera reached through the server, not on its own Wi-Fi: the page's client is the UDP one. */
    private String serverPage() throws Exception {
        // Drops setUp's AP registration so the page registers the device again from this request,
        // with isApMode false.
        host.call(AV + "unregisterDevice 5b01");
        return "{\"uid\":\"uid1\",\"pwd\":\"t\",\"devicesCode\":\"5b01\",\"tarPwd\":\"d\",\"isApMode\":false,"
                + "\"host\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"avMode\":3}";
    }

    @Test
    public void playbackOverTheServerOpensThePlayerOnTheCamerasRecordings() throws Exception {
        // openPlayer's own waits are the checks: the page reaches SD status 1 and the player asks
        // for the newest recording.
        openPlayer(serverPage());
    }

    @Test
    public void settingsOverTheServerAskTheCameraAndNameItsWifi() throws Exception {
        // Set before the page opens so the camera's answer to the settings page carries this
        // network name.
        camera.settings.put("wifiName", "HomeNet");
        SyrerixLiveStreamActivity live = openLivePage(serverPage());
        live.findViewById(R.id.btn_setting).performClick();
        // Built from the intent the live page started for a result.
        ActivityController<SyrerixDeviceSettingActivity> settings =
                Robolectric.buildActivity(SyrerixDeviceSettingActivity.class, shadowOf(live).getNextStartedActivityForResult().intent).setup();
        // the page waits under its loading dialog for the camera's answer to its info request
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HomeNet", ((TextView) settings.get().findViewById(R.id.network_set)).getText().toString());
        // tearDown does not track this page, so it is destroyed here.
        settings.destroy();
    }

    @Test
    public void datePopupHandsThePickedDayToThePlayer() throws Exception {
        SyrerixPlayerActivity player = openPlayer(AP_PAGE);
        // Count of code 402 requests made before a day is picked, so a new one can be told apart.
        long lists = camera.requests.stream().filter(r -> r.optInt("code") == 402).count();
        player.findViewById(R.id.btn_select_calendar).performClick();
        // The popup appears asynchronously after the tap.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView days = popup.getContentView().findViewById(R.id.list);
        // May 2024 starts on a Wednesday: three blank cells, then the 1st
        days.performItemClick(null, 3, 3);
        // Picking the 1st must cause another code 402 request.
        await(() -> camera.requests.stream().filter(r -> r.optInt("code") == 402).count() > lists);
        // the day's list comes back and closes the popup
        await(() -> !popup.isShowing());
    }

    @Test
    public void playerOptionsPopupClosesOnTheTappedSpeed() throws Exception {
        SyrerixPlayerActivity player = openPlayer(AP_PAGE);
        // The options are used in full screen, so that mode is entered first.
        player.findViewById(R.id.btn_full_screen).performClick();
        player.findViewById(R.id.btn_multiple).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup is expected to be open right after the tap.
        assertTrue(popup.isShowing());
        RecyclerView options = popup.getContentView().findViewById(R.id.recyclerview_options);
        // A RecyclerView only creates its rows when laid out, and the popup content is never laid
        // out here. It is therefore measured at 500 by 1000 pixels and laid out by hand.
        options.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 500, 1000);
        // Row 1 is the second speed option.
        options.getChildAt(1).findViewById(R.id.optionValue).performClick();
        // Tapping an option closes the popup at once, with no wait.
        assertFalse(popup.isShowing());
    }

    @Test
    public void fileRowPlaysThePickedRecording() throws Exception {
        SyrerixPlayerActivity player = openPlayer(AP_PAGE);
        RecyclerView files = player.findViewById(R.id.file_name_list);
        // Laid out by hand, as with the options list, so its rows exist.
        files.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 500, 1000);
        // Row 1 is the second recording in the list.
        files.getChildAt(1).findViewById(R.id.videoName).performClick();
        // the stream in progress stops, then the picked file is asked for
        await(() -> asked(404, "hours", 9) && asked(406, "minute", 30));
    }
}
