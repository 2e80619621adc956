package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.DEV;
import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApLiveTest {
    @Test
    public void registersConnectsStreamsTalksBackAndDisconnects() throws Exception {
        CameraRig rig = new CameraRig().connected();
        rig.engine.setDeviceLiveStreamMode(SyrerixRtcEngine.LIVE_MEDIA_TYPE_AV, DEV);
        await(() -> rig.videoFrames.get() > 2 && rig.g711Frames.get() > 2 && rig.sensorReadings.get() > 2);
        assertTrue(rig.events.contains("start " + DEV));
        assertTrue(rig.engine.getDeviceBytesPerSecond(DEV) > 0);

        rig.engine.sendLiveRecord(new byte[160], DEV, SyrerixRtcEngine.AUDIO_FRAME_TYPE_G711);
        rig.engine.sendLiveRecord(new byte[320], DEV, SyrerixRtcEngine.AUDIO_FRAME_TYPE_PCM);
        rig.engine.sendLiveRecord(new byte[50], DEV, SyrerixRtcEngine.AUDIO_FRAME_TYPE_AAC);
        // The wait passes only when the camera's talkback holds 160 + 320 = 480 bytes, so the
        // 50-byte AAC frame is expected not to add to it.
        await(() -> rig.camera.talkback.size() == 480);

        rig.engine.setDeviceLiveStreamMode(SyrerixRtcEngine.LIVE_MEDIA_TYPE_N, DEV);
        await(() -> rig.events.contains("stop " + DEV));
        rig.close();
        rig.engine.unregisterDevice(DEV);
        // The cache entry is removed asynchronously, so it is polled. Once it is gone, the byte
        // rate reads 0.
        await(() -> !rig.engine.deviceCaches.containsKey(DEV));
        assertEquals(0, rig.engine.getDeviceBytesPerSecond(DEV));
    }

    @Test
    public void connectsAgainAfterADisconnect() throws Exception {
        CameraRig rig = new CameraRig().connected();
        rig.engine.disconnect(DEV);
        // Clearing the recorded requests makes the code-4 wait below match only the handshake of
        // the new connection, not the first one.
        rig.camera.requests.clear();
        rig.engine.connect("127.0.0.1", rig.camera.port(), DEV, 5000, 1f);
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
        rig.engine.setDeviceLiveStreamMode(SyrerixRtcEngine.LIVE_MEDIA_TYPE_V, DEV);
        await(() -> rig.videoFrames.get() > 2);
        rig.close();
    }
}
