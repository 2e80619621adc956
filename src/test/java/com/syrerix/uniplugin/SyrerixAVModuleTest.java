package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.syrerix.activity.SyrerixLiveStreamActivity;
import com.syrerix.rtc.SyrerixRtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import standin.CameraStandIn;

/** SyrerixAVModule's session against the stand-in camera, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixAVModuleTest {
    private static final String AV = "SyrerixAVModule.";
    private final CameraStandIn camera = new CameraStandIn("5b01");
    private Activity activity;
    private int port;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        port = camera.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = new UniHost(activity, null);
        host.call(AV + "registerDevice {\"uid\":\"uid1\",\"pwd\":\"t\",\"devicesCode\":\"5b01\",\"tarPwd\":\"d\","
                + "\"isApMode\":true,\"host\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"avMode\":3}");
    }

    @After
    public void tearDown() throws Exception {
        host.call(AV + "stopStream 5b01");
        host.call(AV + "unregisterDevice 5b01");
        host.destroy();
        camera.stop();
    }

    @Test
    public void deviceOnlineOpensTheLiveStream() throws Exception {
        host.call(AV + "startStream 5b01");
        assertNotNull(host.waitFor("global liveConnectEvent {\"code\":100}", 5000));
        // the stream request goes out after the event, on the engine's thread
        boolean asked = false;
        for (int i = 0; i < 50 && !asked; i++) {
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
        assertNotNull(host.waitFor("global liveConnectEvent", 5000));
        host.call(AV + "userCancelSilent");
        host.call(AV + "openGuestVoice");
        for (int i = 0; i < 250 && (camera.talkback.size() == 0 || heard.get() == 0); i++) {
            host.waitFor(null, 20);
        }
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
        assertEquals(1000, page.requestCode);
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = port;
        SyrerixLiveStreamActivity live = Robolectric.buildActivity(SyrerixLiveStreamActivity.class, page.intent).setup().get();
        assertNotNull(host.waitFor("global liveConnectEvent {\"code\":100}", 5000));
        live.onBackPressed();
        host.activityResult(page.requestCode, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertNotNull(host.waitFor("global SyrerixLiveClosed", 0));
    }
}
