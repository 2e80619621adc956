/*
 * Exercises NaxWebRTCModule through UniHost's text calls, with a CameraWebRtcPeer as the remote
 * end. The shared connect helper binds the answer and state callbacks, creates peer 0 and hands
 * over the camera's offer. It then feeds the answer from the callback line back to the camera and
 * waits until the state reads CONNECTED. Each test then closes peer 0 and destroys the host.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import nax.nanortsp.CameraWebRtcPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NaxWebRTCModule answers the camera's offer and reports the session's state, as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaxWebRTCModuleTest {
    @Test
    public void answersTheCamerasOfferAndConnects() throws Exception {
        // An empty JSON config is passed to the camera peer.
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = new UniHost(Robolectric.buildActivity(Activity.class).setup().get(), null);
        connect(host, camera);
        host.call("NaxWebRTCModule.closePeerConnection {\"idx\":0}");
        host.destroy();
    }

    /** The page's sound switches: a call without output is refused; with both on, the microphone reaches the camera and its sound the speaker. */
    @Test
    public void audioIOStatusSendsTheMicrophoneAndPlaysTheCamerasSound() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The microphone cannot be opened without RECORD_AUDIO, so it is granted before the host
        // is built.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();
        // Counts every PCM byte written to any AudioTrack; the listener is registered through a
        // static method on ShadowAudioTrack.
        org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> played.addAndGet(pcm.length);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(speaker);
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = new UniHost(activity, null);
        try {
            connect(host, camera);
            host.call("NaxWebRTCModule.setAudioIOStatus {\"input\":true}");
            // With only "input" given, the call's #0 callback is expected to report code -1.
            assertNotNull(host.waitFor("setAudioIOStatus#0 {\"msg\":\"invalid parameters\",\"code\":-1}", 1000));
            host.call("NaxWebRTCModule.setAudioIOStatus {\"input\":true,\"output\":true}");
            // Sends 160-byte silent frames with timestamps 20,000 apart and waits 20 ms each
            // round. It stops after at most 1500 rounds, about 30 s, or as soon as bytes flow both
            // ways.
            for (int i = 0; i < 1500 && (camera.audioBytesReceived() == 0 || played.get() == 0); i++) {
                camera.sendAudio(new byte[160], i * 20_000L);
                host.waitFor(null, 20);
            }
            org.junit.Assert.assertTrue(camera.audioBytesReceived() > 0 && played.get() > 0);
        } finally {
            // The listener is static and would outlive this test, so it is removed even when an
            // assertion fails.
            org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(speaker);
            host.call("NaxWebRTCModule.closePeerConnection {\"idx\":0}");
            host.destroy();
            camera.close();
        }
    }

    /** The page's part of the call: the camera's offer in, the app's answer back, until the session connects. */
    static void connect(UniHost host, CameraWebRtcPeer camera) throws Exception {
        // Both callbacks are bound before the peer is created, so the answer and state events have
        // somewhere to go.
        host.call("NaxWebRTCModule.bindOnAnswer {}");
        host.call("NaxWebRTCModule.bindOnStateChange {}");
        // Peer index 0 is the one every later call in this class names.
        host.call("NaxWebRTCModule.createPeerConnection {\"idx\":0,\"iceServers\":[{\"uri\":\"stun:localhost:3478\"}]}");
        JSONObject offer = new JSONObject();
        offer.put("idx", 0);
        offer.put("sdp", camera.createOffer());
        host.call("NaxWebRTCModule.setRemoteDescription " + offer.toJSONString());
        host.call("NaxWebRTCModule.createAnswer {\"idx\":0}");
        // The answer arrives as a keepAlive callback line whose JSON object holds the SDP under
        // "data".
        String line = host.waitFor("callback NaxWebRTCModule.bindOnAnswer#0 keepAlive {\"data\"", 30000);
        assertNotNull(line);
        // Everything from the first '{' is parsed as JSON, and its "data" is handed to the camera
        // as the remote answer.
        camera.setAnswer(JSON.parseObject(line.substring(line.indexOf('{'))).getString("data"));
        assertNotNull(host.waitFor("bindOnStateChange#0 keepAlive {\"data\":\"CONNECTED\"}", 30000));
    }
}
