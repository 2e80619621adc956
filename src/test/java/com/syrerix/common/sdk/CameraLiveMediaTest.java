/*
 * Connects the device engine to a CameraStandIn on a local port before each test, and disconnects,
 * stops and unregisters it after each. One test decodes the live stream to a GLSurfaceView and
 * checks that the view turns. The other feeds a generated tone through the phone's recorder and
 * measures, in the camera's received G.711 bytes, how often the sound changes sign.
 */
package com.syrerix.common.sdk;

import android.Manifest;
import android.app.Application;
import android.opengl.GLSurfaceView;

import com.syrerix.MediaTestData;
import com.syrerix.audio.G711Codec;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.SyrerixRtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live media between the stand-in camera and the media views, through the device engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraLiveMediaTest {
    private static final String DEV = "cam01";
    private final CameraStandIn camera = new CameraStandIn(DEV);
    private final SyrerixRtcEngine engine = SyrerixRtcEngine.instance();

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually used is passed on to
        // connect.
        int port = camera.start(0);
        engine.registerDevice(Map.of("p2p", 0), "depm", "pbmk", DEV, "secret", true, "127.0.0.1");
        engine.connect("127.0.0.1", port, DEV, 5000, 1f);
        // Setup waits up to 30 seconds for the camera to receive a request with code 4, so no test
        // starts before that exchange.
        assertTrue(MediaTestData.waitFor(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4), 30000));
    }

    @After
    public void close() throws Exception {
        engine.disconnect(DEV);
        camera.stop();
        engine.unregisterDevice(DEV);
    }

    @Test
    public void theLiveStreamIsShownOnTheGlViewTurnedByTheGSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> info = new HashMap<>();
        GLSurfaceView surface = new GLSurfaceView(app);
        NaxVideoView view = new NaxVideoView(app, DEV, "", 0, 0, info, surface);
        // The decoder opened here is index 0, the same index later read by getVideoFrame(0).
        view.openVideoDecoder(0);
        view.setDisplay(DEV);
        view.setGSensorListen(DEV);
        engine.setDeviceLiveStreamMode(SyrerixRtcEngine.LIVE_MEDIA_TYPE_AV, DEV);
        // The wait ends only when a decoded frame has a width and the surface has been rotated.
        assertTrue(MediaTestData.waitFor(() -> NaxPlayer.getInstance().getVideoFrame(0).width > 0
                && surface.getRotation() != 0, 30000));
        view.close();
    }

    @Test
    public void thePhonesMicrophoneReachesTheCameraWithTheVoiceChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The sample counter is held in an array so the callback can advance it. This keeps the
        // sine continuous from one read to the next.
        int[] t = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // an 800 Hz tone at 8000 Hz, 16-bit little-endian
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    // At 800 Hz sampled at 8000 Hz, one cycle spans 10 samples and crosses zero
                    // twice. That gives the 0.2 crossings per sample expected below.
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 800 * t[0]++ / 8000));
                    // The low byte is stored first, then the high byte, matching little-endian
                    // order.
                    audioData[i] = (byte) v;
                    audioData[i + 1] = (byte) (v >> 8);
                }
                return sizeInBytes;
            }
        });
        NaxAudioUtil audio = new NaxAudioUtil();
        Map<String, Object> args = MediaTestData.audioArgs(true, false);
        audio.open(args, DEV, app);
        MediaTestData.waitForPlayerTasks();
        audio.startRecord(DEV);
        double plain = crossingsPerSample(0);
        audio.stopRecord();
        // The pause lets the first recording's last bytes arrive. The mark is then taken after
        // them, so the pitched measurement starts on new bytes only.
        Thread.sleep(300);
        int mark = camera.talkback.size();
        audio.switchPitchSemiTones(true);
        audio.startRecord(DEV);
        double pitched = crossingsPerSample(mark);
        audio.stopRecord();
        audio.close();
        ShadowAudioRecord.clearSource();
        // the tone reaches the camera as sent, and a good third lower with the voice changed
        assertEquals(0.2, plain, 0.01);
        assertTrue(pitched < 0.8 * plain);
    }

    /** Sign changes per sample of the first 4000 G.711 bytes that the camera got from byte from on. */
    private double crossingsPerSample(int from) throws InterruptedException {
        assertTrue(MediaTestData.waitFor(() -> camera.talkback.size() >= from + 4000, 30000));
        // Each G.711 byte decodes to one 16-bit sample, so 4000 bytes give 2000 samples, or 8000
        // PCM bytes.
        byte[] pcm = G711Codec.G711aDecoder(Arrays.copyOfRange(camera.talkback.toByteArray(), from, from + 4000), 0, 4000);
        int crossings = 0;
        // pcm[i + 1] is the high, sign-bearing byte of the current sample and pcm[i - 1] that of
        // the one before. The loop counts each change of sign.
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            crossings += ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) ? 1 : 0;
        }
        // The count is divided by the number of samples, for example 400 crossings in 2000 samples
        // gives 0.2.
        return crossings / (pcm.length / 2.0);
    }
}
