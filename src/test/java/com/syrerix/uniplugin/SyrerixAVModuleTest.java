package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.syrerix.activity.SyrerixLiveStreamActivity;
import com.syrerix.bean.SyrerixRequestBean;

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
    private Activity activity;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        int port = camera.start(0);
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
    public void intercomSendsThePhonesVoiceToTheApCamera() throws Exception {
        host.call(AV + "startStream 5b01");
        assertNotNull(host.waitFor("global liveConnectEvent", 5000));
        host.call(AV + "userCancelSilent");
        for (int i = 0; i < 250 && camera.talkback.size() == 0; i++) {
            host.waitFor(null, 20);
        }
        host.call(AV + "userBeginSilent");
        assertTrue(camera.talkback.size() > 0);
    }

    @Test
    public void livestreamPageOpensTheNativeLiveScreenForItsResult() throws Exception {
        host.call(AV + "gotoLivestreamPage {\"uid\":\"uid1\",\"devicesCode\":\"5b01\",\"isApMode\":true,\"avMode\":3}");
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SyrerixLiveStreamActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(1000, page.requestCode);
        assertEquals("5b01", ((SyrerixRequestBean) page.intent.getSerializableExtra("params")).devId);
    }
}
