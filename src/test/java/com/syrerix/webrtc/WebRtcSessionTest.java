/*
 * Runs a NaxWebRTCUtil session against an in-process CameraWebRtcPeer that acts as the device. The
 * camera makes an offer, the util answers it, and the answer goes back to the camera. Each
 * listener callback adds to a blocking queue, and the tests poll those queues with timeouts.
 * openCamera builds a fresh camera before every test, connect does the handshake and waits for two
 * peer-connection states, and close resets the shared singletons and the static RtcData.DPList so
 * no test sees another's state. Between them the tests cover offer handling, data-channel
 * commands, media delivery, file transfer and command latency.
 */
package com.syrerix.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import nax.nanortsp.CameraWebRtcPeer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebRtcSessionTest {
    /**
     * Filled by onDeviceAnswerData; a blocking queue lets the test thread wait with a timeout for
     * a callback that arrives asynchronously.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Peer-connection states and errors (as "error N") share one queue, so a test sees whichever
     * comes first, in arrival order.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    /**
     * Raw data-channel messages, which the command tests parse as JSON objects.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private CameraWebRtcPeer camera;
    /**
     * Set by connect or by a test; it stays null in tests that never build a session, which is why
     * close checks it.
     */
    private NaxWebRTCUtil util;

    @Before
    public void openCamera() throws Exception {
        // dp_list holds one entry that maps light_mode to its allowed values 0, 1 and 2, and
        // light_mode starts at 0.
        JSONObject dataPoints = new JSONObject()
                .put("dp_list", new JSONArray().put(new JSONObject().put("light_mode", new JSONArray().put(0).put(1).put(2))))
                .put("light_mode", 0);
        camera = new CameraWebRtcPeer(dataPoints);
    }

    private void connect(String offer) throws Exception {
        // createPeerConnection needs a context, so a Robolectric activity is built and taken
        // through setup first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        util = new NaxWebRTCUtil();
        util.bindOnAnswer(new INaxWebrtcListener() {
            public void onDeviceAnswerData(String answer) { answers.add(answer); }
            public void onDevicePcState(String state) { states.add(state); }
            public void onDeviceDcState(String state) { }
            public void onDeviceVideoTrackIds(List<String> ids) { }
            public void onDeviceDCMsgData(String msg) { messages.add(msg); }
            public void onError(int errorCode) { states.add("error " + errorCode); }
        });
        util.bindOnJsonDataChannel();
        // A single STUN entry on localhost, passed to createPeerConnection as a list of one.
        NaxIceServer stun = new NaxIceServer();
        stun.uri = "stun:localhost:3478";
        util.createPeerConnection(activity, Collections.singletonList(stun));
        util.setRemoteDescription(offer);
        util.createAnswer();
        // poll returns null after 30 s if no answer came, and assertNotNull then fails the test.
        String answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull(answer);
        // Handing the answer back to the camera completes the offer/answer exchange on both sides.
        camera.setAnswer(answer);
        // Both states must arrive in this order, "1" before "2"; a timeout gives null and fails
        // assertEquals.
        assertEquals("1", states.poll(30, TimeUnit.SECONDS));
        assertEquals("2", states.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void urlEncodedOfferIsAnswered() throws Exception {
        // With UTF-8 URL encoding, CRLF becomes %0D%0A and spaces become '+', so the util must
        // accept a percent-encoded SDP.
        connect(URLEncoder.encode(camera.createOffer(), "UTF-8"));
    }

    @Test
    public void offerWithoutCandidateIsReportedAsError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        util = new NaxWebRTCUtil();
        util.bindOnAnswer(new INaxWebrtcListener() {
            public void onDeviceAnswerData(String answer) { answers.add(answer); }
            public void onDevicePcState(String state) { }
            public void onDeviceDcState(String state) { }
            public void onDeviceVideoTrackIds(List<String> ids) { }
            public void onDeviceDCMsgData(String msg) { }
            public void onError(int errorCode) { states.add("error " + errorCode); }
        });
        NaxIceServer stun = new NaxIceServer();
        stun.uri = "stun:localhost:3478";
        util.createPeerConnection(activity, Collections.singletonList(stun));
        // The regex removes every "a=candidate:" line through its CRLF, leaving an offer with no
        // ICE candidates; the first state must then be error code -2.
        util.setRemoteDescription(camera.createOffer().replaceAll("a=candidate:[^\r]*\r\n", ""));
        assertEquals("error -2", states.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void commandOutsideTheDeviceDataPointsIsNotSent() throws Exception {
        connect(camera.createOffer());
        // With only light_mode in DPList, flip is not a listed data point.
        RtcData.DPList = new JSONArray().put("light_mode");
        RtcData.SetFlip(true);
        RtcData.GetLightMode();
        // SetFlip puts nothing on the channel, so the first message must be the reply to
        // GetLightMode: type 201, where a set's reply is 202 in the test below.
        JSONObject reply = new JSONObject(messages.poll(30, TimeUnit.SECONDS));
        assertEquals(201, reply.getInt("type"));
        // The camera's own data points also never gained a flip key.
        assertFalse(camera.dataPoints().has("flip"));
    }

    @Test
    public void videoWaitsForKeyFrameAfterSourceSwitchAndAudioReachesPlayout() throws Exception {
        connect(camera.createOffer());
        BlockingQueue<byte[]> units = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> playout = new LinkedBlockingQueue<>();
        PeerConnectionClient client = PeerConnectionClient.instance();
        // The callbacks are registered under the tag "t" on the client singleton, and the removals
        // at the end of the test use the same tag.
        client.addVideoAccessUnitCallback("t", (ts, au) -> units.add(au));
        client.addPlayoutDataCallback("t", (rate, ch, bits, pcm) -> playout.add(pcm.length));
        // After beginVideoSourceSwitch, delivery is expected to wait for a key frame.
        client.beginVideoSourceSwitch(2);
        byte[] delta = {0, 0, 0, 1, 0x41, 1}, key = {0, 0, 0, 1, 0x65, 2};
        // Trace: the delta unit at 1000 comes before any key frame and is dropped, the key at 2000
        // is delivered, and the delta at 3000 follows it. So the queue holds key and then delta.
        camera.sendVideo(delta, false, 1000);
        camera.sendVideo(key, true, 2000);
        camera.sendVideo(delta, false, 3000);
        assertArrayEquals(key, units.poll(30, TimeUnit.SECONDS));
        assertArrayEquals(delta, units.poll(30, TimeUnit.SECONDS));
        // 480 bytes go in, and the playout callback must report a PCM buffer of 960, twice the
        // input length.
        camera.sendAudio(new byte[480], 0);
        assertEquals(Integer.valueOf(960), playout.poll(30, TimeUnit.SECONDS));
        client.removeVideoAccessUnitCallback("t");
        client.removePlayoutDataCallback("t");
    }

    @Test
    public void anAccessUnitThePhoneCannotDecodeGivesTheTracksSinksNoFrame() throws Exception {
        connect(camera.createOffer());
        BlockingQueue<org.webrtc.VideoFrame> frames = new LinkedBlockingQueue<>();
        org.webrtc.VideoSink sink = frames::add;
        PeerConnectionClient.instance().getRemoteVideoTrack("video0").addSink(sink);
        // Five key units with timestamps 0, 100000 through 400000, all with the same short
        // payload.
        for (int i = 0; i < 5; i++) camera.sendVideo(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}, true, i * 100_000L);
        // Waits only 2 s, since success here is that no frame reaches the sink at all.
        org.junit.Assert.assertNull(frames.poll(2, TimeUnit.SECONDS));
        // The track belongs to the client singleton, so the sink is removed before close.
        PeerConnectionClient.instance().getRemoteVideoTrack("video0").removeSink(sink);
    }

    @Test
    public void videoPayloadTypeThatTheOfferMapsToAnotherCodecIsDecodedAsThatCodec() {
        // The rtpmap line maps payload type 97 to H264, so 97 must be listed as H264 and not as
        // H265.
        NanoRemoteMediaFormat format = NanoRemoteMediaFormat.parse("m=video 9 UDP/TLS/RTP/SAVPF 97\r\na=rtpmap:97 H264/90000\r\n");
        assertTrue(format.h264PayloadTypes().contains(97));
        assertFalse(format.h265PayloadTypes().contains(97));
    }

    @After
    public void close() {
        if (util != null) util.destroy();
        // The client is a singleton that outlives a test, so it is closed here before the next
        // test's connect.
        PeerConnectionClient.instance().close();
        camera.close();
        // DPList is static, so it is emptied so that no test inherits another's list.
        RtcData.DPList = new JSONArray();
    }

    @Test
    public void commandsGoOverTheDataChannelAndRepliesComeBack() throws Exception {
        connect(camera.createOffer());
        RtcData.DPList = new JSONArray().put("light_mode");
        RtcData.SetLightMode(2);
        JSONObject reply = new JSONObject(messages.poll(30, TimeUnit.SECONDS));
        assertEquals(202, reply.getInt("type"));
        RtcData.GetLightMode();
        reply = new JSONObject(messages.poll(30, TimeUnit.SECONDS));
        assertEquals(2, reply.getInt("light_mode"));
    }

    /** Whole, though the app stops taking datagrams for a while (its first progress report stalls) as a busy phone does. */
    @Test
    public void mediaFileArrivesOverTheFileChannel() throws Exception {
        connect(camera.createOffer());
        // The target path lies in a fresh temporary directory, so nothing from an earlier run can
        // make the byte comparison pass.
        File target = new File(Files.createTempDirectory("rtc").toFile(), "clip.avi");
        BlockingQueue<String> progress = new LinkedBlockingQueue<>();
        util.getMediaFile(target.getPath(), 7, new INaxWebrtcDownListener() {
            public void onSuccess(int code) { }
            public void onError(int code) { progress.add("error " + code); }
            public void MediaFileCallback(int state, String ratio) {
                // Only the first progress report sleeps for 300 ms, on whatever thread delivers
                // it, because the queue is empty only then.
                if (progress.isEmpty()) android.os.SystemClock.sleep(300);
                progress.add(state + " " + ratio);
            }
        });
        // 1 << 20 is 1048576 bytes, and (byte) i repeats 0 to 255, so a lost or misplaced chunk
        // changes the content.
        byte[] content = new byte[1 << 20];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        camera.sendFile(7, content);
        String last;
        // Progress entries starting with "1 " are skipped until another state arrives. An "error
        // N" entry ends the loop and then fails the check below, with the entry shown as its
        // message.
        do {
            last = progress.poll(30, TimeUnit.SECONDS);
            assertNotNull(last);
        } while (last.startsWith("1 "));
        assertTrue(last, last.startsWith("0 "));
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(target.toPath())));
    }

    /** As a held pan does: each of many commands in a row gets the session's bridge between its ticks. */
    @Test
    public void commandsInARowAreNotStarvedByTheSessionLoop() throws Exception {
        connect(camera.createOffer());
        RtcData.DPList = new JSONArray().put("light_mode");
        // Counts the commands whose SetLightMode call took longer than 50 ms (50_000_000 ns),
        // measured on the calling thread.
        int slow = 0;
        for (int i = 0; i < 100; i++) {
            long start = System.nanoTime();
            // i % 3 cycles through 0, 1 and 2, the values that dp_list allows.
            RtcData.SetLightMode(i % 3);
            if (System.nanoTime() - start > 50_000_000L) slow++;
            Thread.sleep(5);
        }
        // Up to 10 slow calls out of 100 are tolerated.
        assertTrue(slow + " of 100 commands waited over 50 ms", slow <= 10);
    }
}
