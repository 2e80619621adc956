package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2pLiveTest {
    @Test
    public void connectsThroughTheP2pServerAndStreamsOverUdp() throws Exception {
        CameraRig rig = new CameraRig();
        int port = rig.camera.start(0);
        SyrerixRtcEngine e = rig.engine;
        e.registerDevice(Map.of("p2p", 0), "uid1", "token1", CameraRig.DEV, "devtoken", false, "example.test");
        e.setLiveListener(CameraRig.DEV, rig);
        e.setVideoPacketListener(CameraRig.DEV, rig);
        e.connect("127.0.0.1", port, CameraRig.DEV, 5000, 1f);
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 52));
        e.setDeviceLiveStreamMode(SyrerixRtcEngine.LIVE_MEDIA_TYPE_AV, CameraRig.DEV);
        await(() -> rig.videoFrames.get() > 2);
        assertTrue(rig.events.contains("start " + CameraRig.DEV));
        rig.close();
    }
}
