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
import com.syrerix.sdk.R;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.CameraStandIn;

/** SyrerixAVModule's session against the stand-in camera, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixAVModuleTest {
    private static final String AV = "SyrerixAVModule.";
    private final CameraStandIn camera = new CameraStandIn("5b01");
    private UniHost host;
    private Activity page;
    private String registration;

    @Before
    public void setUp() throws Exception {
        int port = camera.start(0);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(page, null);
        registration = "{\"uid\":\"uid1\",\"pwd\":\"t\",\"devicesCode\":\"5b01\",\"tarPwd\":\"d\","
                + "\"isApMode\":true,\"host\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"avMode\":3}";
        host.call(AV + "registerDevice " + registration);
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
    public void livePageClosesWithTheResultTheScriptHears() throws Exception {
        // the camera in AP mode, where the live page looks for it
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.port();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.call(AV + "gotoLivestreamPage " + registration);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SyrerixLiveStreamActivity.class.getName(), started.intent.getComponent().getClassName());

        SyrerixLiveStreamActivity live = Robolectric.buildActivity(SyrerixLiveStreamActivity.class, started.intent).setup().get();
        live.findViewById(R.id.btn_back).performClick();
        assertTrue(live.isFinishing());
        // the host hands the page's result to its modules
        ((UniModule) host.plugins.get("SyrerixAVModule")).onActivityResult(started.requestCode,
                shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertNotNull(host.waitFor("global SyrerixLiveClosed {\"code\":\"close\"}", 2000));
    }
}
