package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.sdk.INaxLiveListener;
import com.syrerix.common.sdk.SyrerixSdkUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkUtilTest {
    @Test
    public void nativeScreensConnectAtTheApGatewayStreamAndSendCommands() throws Exception {
        CameraStandIn camera = new CameraStandIn("cam09");
        // apGatewayHost and apGatewayPort are static, so these values are shared by every engine
        // in the JVM for the rest of the run.
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        List<String> events = new CopyOnWriteArrayList<>();
        SyrerixSdkUtil sdk = new SyrerixSdkUtil();
        // 0 is the success return. The gateway host is also passed as the device address.
        assertEquals(0, sdk.registerDevice(true, "depm", "pbmk", "cam09", "secret", SyrerixRtcEngine.apGatewayHost, Map.of("p2p", 0)));
        sdk.setDeviceMessageCallback("cam09", new INaxLiveListener() {
            @Override public void onDeviceAddress(MessageBackBean bean) { }
            @Override public void onDeviceMessage(Map<String, Object> map, String devId) { events.add("message " + map.get("code")); }
            @Override public void onDevicePlaybackChannelRegister() { }
            @Override public void onDevicePlaybackPhotoData(int type, String shotTime, String paramType) { }
            @Override public void onError(MessageBackBean bean) { events.add("error " + bean.getCode()); }
            @Override public void onLiveStreamStart(MessageBackBean bean) { events.add("start"); }
            @Override public void onLiveStreamStop(MessageBackBean bean) { events.add("stop"); }
        });
        sdk.openConnection("cam09", SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort, 5000, 1f);
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
        sdk.setLiveStreamMode("cam09", SyrerixRtcEngine.LIVE_MEDIA_TYPE_AV);
        await(() -> events.contains("start"));
        sdk.setDeviceVideoGrade("cam09", 2);
        // The grade reply comes back as a device message with code 201, after which the camera's
        // settings map holds the value.
        await(() -> events.contains("message 201"));
        assertEquals(2, camera.settings.get("speedGrade"));
        assertEquals(0, sdk.sendDeviceMessage("cam09", "{\"code\":230,\"devTarget\":\"cam09\"}"));
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 230));
        // A positive byte rate shows the live stream has delivered data.
        assertTrue(sdk.getDeviceBps("cam09") > 0);
        assertEquals(0, sdk.closeConnection("cam09"));
        camera.stop();
    }

    @Test
    public void overP2pARecordingStreamsWithTheSequenceTheAppAskedFor() throws Exception {
        CameraRig rig = new CameraRig();
        int port = rig.camera.start(0);
        // Unlike CameraRig.connected(), this passes false, and only the playback listener is
        // attached.
        rig.engine.registerDevice(Map.of("p2p", 0), "depm", "pbmk", CameraRig.DEV, "secret", false, "127.0.0.1");
        rig.engine.setPlaybackListener(CameraRig.DEV, rig);
        rig.engine.connect("127.0.0.1", port, CameraRig.DEV, 5000, 1f);
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
        // Switching from live to playback appears as a code-36 request and connectPlayback as code
        // 110. Each is awaited before the next step.
        rig.engine.setPlaybackFromLive(CameraRig.DEV);
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 36));
        rig.engine.connectPlayback(CameraRig.DEV);
        await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 110));

        // the catalogue comes in several chunks: only the whole one counts, and no error is reported
        rig.engine.getDeviceSdcardMediaFileNameList(CameraRig.DEV, "20240501");
        await(() -> rig.fileNames != null);
        assertEquals(List.of("202405011405", "202405010930"), rig.fileNames);
        assertFalse(rig.events.toString(), rig.events.contains("playback error 13"));
        rig.engine.getDeviceSdcardMediaFileInfo(CameraRig.DEV, "202405010930");
        await(() -> rig.playback.stream().anyMatch(m -> Integer.valueOf(405).equals(m.get("code"))));
        Map<String, Object> info = rig.playback.stream().filter(m -> Integer.valueOf(405).equals(m.get("code"))).findFirst().get();
        // The UDP port comes from the udpPlayBack field of the file-info reply. The final 0 is the
        // sequence later expected back in streamSeq.
        rig.engine.startDeviceSdcardMediaStream(CameraRig.DEV, "202405010930", (Integer) info.get("udpPlayBack"), 0);
        // the camera reports the end (411) on its link; a datagram may be lost on a busy machine, so what came over
        // UDP before that is checked: pieces of the recording, in its order, under the sequence the app asked for
        await(() -> rig.playback.stream().anyMatch(m -> Integer.valueOf(411).equals(m.get("code"))));
        assertFalse(rig.streamChunks.isEmpty());
        // ISO-8859-1 maps each byte to one char, so indexOf over these strings finds byte
        // sequences and its positions equal byte offsets.
        String recording = new String(rig.camera.recordings.get(20240501).get("0930"), StandardCharsets.ISO_8859_1);
        int at = 0;
        for (byte[] chunk : rig.streamChunks) {
            // Each chunk must occur at or after the end of the previous one, so gaps from lost
            // datagrams pass but reordering fails. For example, a chunk found at 0 with length 100
            // moves at to 100, so the next chunk must start at 100 or later.
            at = recording.indexOf(new String(chunk, StandardCharsets.ISO_8859_1), at);
            assertTrue("not the recording's next piece", at >= 0);
            at += chunk.length;
        }
        assertEquals(0, rig.streamSeq);
        rig.close();
    }
}
