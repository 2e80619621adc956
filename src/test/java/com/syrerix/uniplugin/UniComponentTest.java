/*
 * Creates the plug-in's components through UniHost on one Robolectric Activity, with
 * ShadowPhoneSurfaces shadows, and checks their drawing, their behaviour after destroy, and WebRTC
 * rendering, snapshots and recording. The WebRTC tests pair the component with a CameraWebRtcPeer.
 * showWebRtcComponent builds the tag, sets its view as content and connects through
 * NaxWebRTCModuleTest.connect. stream feeds H.264 units on a thread of its own, and each test
 * interrupts that thread and closes the peer at the end. Tag attributes are passed as JSON keyed
 * by component name.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.syrerix.MediaTestData;
import com.syrerix.ShadowPhoneSurfaces;
import com.syrerix.SyrerixJni;
import com.syrerix.media.NaxPlayer;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.widget.CircleSpreadView;

import nax.nanortsp.CameraWebRtcPeer;

import org.junit.Test;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/** The plug-in's components, as a page creates and drives them, on a phone whose surface views have their surfaces. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowPhoneSurfaces.Plain.class, ShadowPhoneSurfaces.OpenGl.class})
public class UniComponentTest {
    // Built once per test instance; the helpers set component views as this Activity's content.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void circleSpreadDrawsRipplesOnlyWhileAnimating() throws Exception {
        UniHost host = new UniHost(activity, null);
        CircleSpreadView view = ((SyrerixCircleSpread) host.plugins.get("SyrerixCircleSpread")).getHostView();
        // The view is laid out at 100x100 so it has a size when drawn.
        view.layout(0, 0, 100, 100);
        host.call("SyrerixCircleSpread.startAnimation");
        // circles counts drawCircle calls in one draw pass: three while animating, none after
        // stopping.
        assertEquals(3, circles(view));
        host.call("SyrerixCircleSpread.stopAnimation");
        assertEquals(0, circles(view));
    }

    @Test
    public void spinKitShowsASpinnerForItsTag() throws Exception {
        // The params attribute reaches the component only if it declares a @UniComponentProp with
        // that name.
        UniHost host = new UniHost(activity, JSON.parseObject("{\"SyrerixSpinKit\":{\"params\":\"{}\"}}"));
        SpinKitView view = ((SyrerixSpinKit) host.plugins.get("SyrerixSpinKit")).getHostView();
        assertTrue(view.isIndeterminate());
    }

    @Test
    public void mediaComponentResetsAgainAfterItsPlayerWasReleased() throws Exception {
        UniHost host = new UniHost(activity, null);
        // The player is released first; reset must still succeed, and its reply must be printed
        // during the call.
        host.call("NaxMediaComponent.releasePlayer");
        host.call("NaxMediaComponent.reset {}");
        assertNotNull(host.waitFor("callback NaxMediaComponent.reset#0 {\"msg\":\"player reset success\",\"code\":0}", 0));
        host.destroy();
    }

    @Test
    public void syrerixVideoComponentGetsNoFramesOnceDestroyed() throws Exception {
        UniHost host = new UniHost(activity, null);
        host.destroy();
        // After destroy, an 8x8 red JPEG is pushed straight through SyrerixJni; no onVideoFrame
        // global event may be printed.
        SyrerixJni.instance().nativePushLiveVideoData(MediaTestData.jpeg(8, 8, Color.RED));
        assertNull(host.waitFor("global onVideoFrame", 0));
    }

    @Test
    public void naxVideoComponentGetsNoFramesOnceDestroyed() throws Exception {
        assertNull(framesAfterDestroy("NaxVideoComponent"));
    }

    @Test
    public void rotatingVideoComponentGetsNoFramesOnceDestroyed() throws Exception {
        assertNull(framesAfterDestroy("NaxRotateVideoComponent"));
    }

    /** The page shows the component's live video, then closes; the player then decodes a frame. */
    private String framesAfterDestroy(String component) throws Exception {
        UniHost host = new UniHost(activity, null);
        // The decoder is opened and the display bound to cam01 before the page closes, so a frame
        // decoded afterwards has somewhere it could be sent.
        host.call(component + ".openVideoDecoder {}");
        host.call(component + ".setDisplay {\"devId\":\"cam01\"}");
        host.destroy();
        NaxPlayer.getInstance().pushPacketData(MediaTestData.jpeg(8, 8, Color.RED), 0);
        // Waits for the player's queued work so the decode has finished before the lines are
        // checked.
        MediaTestData.waitForPlayerTasks();
        return host.waitFor("global onVideoFrame", 0);
    }

    @Test
    public void webRtcComponentRendersTheCamerasVideoAndTakesItsPicture() throws Exception {
        // The peer is built with empty options.
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = showWebRtcComponent(camera);
        SurfaceViewRenderer view = ((NaxWebRTCComponent) host.plugins.get("NaxWebRTCComponent")).getHostView();
        assertTrue(view.getKeepScreenOn());
        Thread streaming = stream(camera);
        // once the camera's frames reach the renderer (1280x720 from the phone's decoder), it keeps their shape: 316 wide in a 1000x100 box
        assertNotNull(host.waitFor("event NaxWebRTCComponent.rendererLoaded", 30000));
        // AT_MOST specs let the renderer pick a size smaller than the 1000x100 box to keep the
        // frame's shape.
        int box = View.MeasureSpec.AT_MOST;
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, box), View.MeasureSpec.makeMeasureSpec(100, box));
        assertEquals(316, view.getMeasuredWidth());
        File shot = new File(Files.createTempDirectory("shot").toFile(), "shot.jpg");
        // Uses the same devId as the component's tag.
        host.call("NaxWebRTCComponent.takeLastScreenShotFrame {\"devId\":\"08c0ffee\",\"path\":\"" + shot + "\"}");
        assertNotNull(host.waitFor("takeLastScreenShotFrame#0 {\"msg\":\"\",\"code\":0}", 30000));
        assertTrue(MediaTestData.colours(shot) > 4);
        // Teardown order: stop streaming, close peer connection 0 through the module, destroy the
        // host, then close the camera.
        streaming.interrupt();
        host.call("NaxWebRTCModule.closePeerConnection {\"idx\":0}");
        host.destroy();
        camera.close();
    }

    @Test
    public void webRtcComponentRecordsTheCamerasVideoAsMp4() throws Exception {
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = showWebRtcComponent(camera);
        Thread streaming = stream(camera);
        File mp4 = recordForAWhile(host);
        host.call("NaxWebRTCComponent.stopRecordMediaFile {\"devId\":\"08c0ffee\"}");
        // The probe's output must mention both h264 and mp4 for the file to count as an H.264 MP4.
        String probed = MediaTestData.probe(mp4);
        assertTrue(probed, probed.contains("h264") && probed.contains("mp4"));
        streaming.interrupt();
        host.call("NaxWebRTCModule.closePeerConnection {\"idx\":0}");
        host.destroy();
        camera.close();
    }

    @Test
    public void webRtcComponentFinishesItsRecordingWhenThePageCloses() throws Exception {
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = showWebRtcComponent(camera);
        Thread streaming = stream(camera);
        File mp4 = recordForAWhile(host);
        // There is no stopRecordMediaFile call: destroying the page alone must leave a complete
        // file the probe can read.
        host.destroy();
        String probed = MediaTestData.probe(mp4);
        assertTrue(probed, probed.contains("h264") && probed.contains("mp4"));
        streaming.interrupt();
        camera.close();
    }

    @Test
    public void webRtcComponentRefusesARecordingItCannotWrite() throws Exception {
        UniHost host = new UniHost(activity, JSON.parseObject("{\"NaxWebRTCComponent\":{\"devId\":\"08c0ffee\"}}"));
        // The "missing" folder does not exist inside the new temp directory, so the file cannot be
        // created there.
        File mp4 = new File(Files.createTempDirectory("rec").toFile(), "missing/rec.mp4");
        host.call("NaxWebRTCComponent.startRecordMediaFile {\"devId\":\"08c0ffee\",\"path\":\"" + mp4 + "\"}");
        // The refusal is expected during the call (0 ms wait), with code -1.
        String reply = host.waitFor("startRecordMediaFile#0", 0);
        assertTrue(reply, reply.contains("\"code\":-1"));
        host.destroy();
    }

    @Test
    public void webRtcRoiComponentReleasesTheCropItMadeAndNotTheCamerasFrame() throws Exception {
        // type "1" with no trackId: the component receives frames only through the calls made
        // below.
        UniHost host = new UniHost(activity, JSON.parseObject("{\"NaxWebRTCComponent\":{\"devId\":\"08c0ffee\",\"type\":\"1\"}}"));
        NaxWebRTCComponent component = (NaxWebRTCComponent) host.plugins.get("NaxWebRTCComponent");
        activity.setContentView(component.getHostView());
        // The ROI is set before the frame arrives, so onFrame works from a 64x36 buffer with a
        // 32x18 region.
        component.onRoiData(64, 36, 0, 0, 32, 18);
        CountedBuffer decoded = new CountedBuffer(64, 36);
        // libwebrtc's VideoFrame takes a buffer, a rotation (0) and a timestamp in nanoseconds
        // (0).
        component.onFrame(new VideoFrame(decoded, 0, 0));
        // the track owns its frame; the crop is the sink's own, to release once
        assertEquals(0, decoded.releases);
        assertEquals(1, decoded.crop.releases);
        host.destroy();
    }

    /** Once the camera's frames are shown, the page records them for two seconds into a new file. */
    private static File recordForAWhile(UniHost host) throws Exception {
        // Recording starts only once frames are reaching the renderer.
        assertNotNull(host.waitFor("event NaxWebRTCComponent.rendererLoaded", 30000));
        File mp4 = new File(Files.createTempDirectory("rec").toFile(), "rec.mp4");
        host.call("NaxWebRTCComponent.startRecordMediaFile {\"devId\":\"08c0ffee\",\"path\":\"" + mp4 + "\"}");
        // waitFor(null, 2000) never matches, so it runs the main looper for the full 2 s while the
        // stream keeps sending.
        host.waitFor(null, 2000);
        return mp4;
    }

    /** The page shows the component for the camera's track, with its rendererLoaded event bound, once the session is up. */
    private UniHost showWebRtcComponent(CameraWebRtcPeer camera) throws Exception {
        // The "@rendererLoaded" key binds that event; its empty value is ignored. The other keys
        // become attributes.
        UniHost host = new UniHost(activity, JSON.parseObject(
                "{\"NaxWebRTCComponent\":{\"devId\":\"08c0ffee\",\"trackId\":\"video0\",\"type\":\"0\",\"@rendererLoaded\":\"\"}}"));
        // UniHost prints construction failures instead of throwing them, so this check fails with
        // every printed line as the message.
        assertFalse(String.join("\n", host.lines), host.lines.stream().anyMatch(l -> l.startsWith("error creating NaxWebRTCComponent")));
        activity.setContentView(((NaxWebRTCComponent) host.plugins.get("NaxWebRTCComponent")).getHostView());
        NaxWebRTCModuleTest.connect(host, camera);
        return host;
    }

    /** The camera sends its H.264 picture at 10 fps until interrupted. */
    private static Thread stream(CameraWebRtcPeer camera) throws Exception {
        // 20 units, cycled by the loop below.
        List<byte[]> units = MediaTestData.h264(20);
        Thread streaming = new Thread(() -> {
            try {
                for (int i = 0; !Thread.interrupted(); i++) {
                    // The flag is true on every tenth frame (i = 0, 10, 20, …), which with 20
                    // units lands on units 0 and 10 in each cycle. Timestamps step by 100_000 per
                    // frame, alongside the 100 ms sleep.
                    camera.sendVideo(units.get(i % units.size()), i % 10 == 0, i * 100_000L);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        });
        streaming.start();
        return streaming;
    }

    /** A decoder's buffer as libwebrtc counts it: a crop is a new buffer, owned by whoever made it. */
    private static final class CountedBuffer implements VideoFrame.Buffer {
        private final int width, height;
        /**
         * A net count: retain subtracts and release adds. A buffer retained once and released
         * twice reads 1; one never touched reads 0.
         */
        private int releases;
        /**
         * The last buffer cropAndScale made, kept so the test can read its count.
         */
        private CountedBuffer crop;

        CountedBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public void retain() { releases--; }
        @Override public void release() { releases++; }

        @Override
        public VideoFrame.I420Buffer toI420() {
            // Chroma width rounds up: width 64 gives 32, width 63 also gives 32.
            int half = (width + 1) / 2;
            return JavaI420Buffer.wrap(width, height, ByteBuffer.allocateDirect(width * height), width, ByteBuffer.allocateDirect(half * height),
                    half, ByteBuffer.allocateDirect(half * height), half, null);
        }

        @Override
        public VideoFrame.Buffer cropAndScale(int x, int y, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            // The new buffer takes only the scaled size; the crop offsets and size are ignored.
            return crop = new CountedBuffer(scaleWidth, scaleHeight);
        }
    }

    // Draws onto a Canvas that only counts drawCircle calls; nothing is rasterised.
    private static int circles(CircleSpreadView view) {
        int[] count = {0};
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }
}
