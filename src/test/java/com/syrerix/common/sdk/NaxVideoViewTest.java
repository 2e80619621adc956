/*
 * Tests NaxVideoView's cover, screenshot and recording for device 28dev with a 64x48 stream. A
 * base64 JPEG set as the cover is decoded into the player's track-0 frame, and a screenshot is
 * written from it. MJPEG packets pushed through NaxPlayer are then recorded to an MP4. When the
 * record handle closes, the listener is told of a JPG thumbnail.
 */
package com.syrerix.common.sdk;

import android.app.Application;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.Base64;

import com.syrerix.MediaTestData;
import com.syrerix.common.listener.NaxFileToolsListener;
import com.syrerix.media.NaxPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class NaxVideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The stream parameters read by both the view and the record handle: 64x48 video at 10 fps,
     * and 8000 Hz 16-bit mono audio.
     */
    private static Map<String, Object> deviceInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("video_send_width", 64);
        info.put("video_send_height", 48);
        info.put("video_send_fps", 10);
        info.put("audio_send_channel", 1);
        info.put("audio_send_sample_rate", 8000);
        info.put("audio_send_bits", 16);
        return info;
    }

    @Test
    public void aCoverIsShownAndShotAndTheStreamIsRecordedWithAThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NaxVideoView view = new NaxVideoView(app, "28dev", "", 0, 0, deviceInfo(), new GLSurfaceView(app));
        view.setDisplay("28dev");
        AtomicReference<File> saved = new AtomicReference<>();
        // Keeps the last file reported as saved; failures are ignored here.
        NaxFileToolsListener listener = new NaxFileToolsListener() {
            @Override
            public void onNaxFileSuccess(Object file) {
                saved.set((File) file);
            }

            @Override
            public void onNaxFileFailure(Object reason) {
            }
        };
        byte[] cover = MediaTestData.jpeg(64, 48, Color.RED);
        view.setCover("28dev", Base64.encodeToString(cover, Base64.DEFAULT));
        // Waits until the decoded cover has reached track 0 at full width, because the screenshot
        // is taken from that frame.
        assertTrue(MediaTestData.waitFor(() -> NaxPlayer.getInstance().getVideoFrame(0).width == 64, 30000));
        String shot = view.takeVideoScreenShot(tmp.getRoot().getPath(), listener);
        // A non-empty file at the returned path shows the screenshot was written.
        assertTrue(new File(shot).length() > 0);

        view.openRecordHandle("28dev", tmp.getRoot().getPath(), deviceInfo(), listener);
        NaxPlayer.getInstance().onMjpegPacket("28dev", cover);
        NaxPlayer.getInstance().onMjpegPacket("28dev", cover);
        // Gives the two pushed packets time to reach the recording before the handle is closed.
        Thread.sleep(300);
        // Clears what the screenshot reported, so the check below sees only what closeRecordHandle
        // reports.
        saved.set(null);
        view.closeRecordHandle();
        assertTrue(saved.get().getName().endsWith(".jpg"));
        File[] mp4 = tmp.getRoot().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // More than twice the size of one cover JPEG shows both pushed frames are in the single
        // MP4.
        assertTrue(mp4[0].length() > 2L * cover.length);
        view.close();
    }
}
