/*
 * Tests NaxMediaTranscodeHelper.transcodeRecordTo1440IfNeed on small MP4 recordings made by the
 * native muxer. With resolution 1440 the recording is replaced in place by an H.264 copy, which
 * passes through a rec_1440_tmp.mp4 file and a .bak file. With 1080 the recording is left
 * untouched. The helper works asynchronously, so results are polled or waited for.
 */
package com.syrerix.common.sdk;

import android.graphics.Color;

import com.syrerix.MediaTestData;
import com.syrerix.SyrerixJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NaxMediaTranscodeHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the muxer on name.mp4, pushes three yellow 64x48 JPEG frames and closes it, in that
     * order, then returns the finished file.
     */
    private File record(String name) {
        SyrerixJni jni = SyrerixJni.instance();
        jni.nativeOpenMuxer(tmp.getRoot().getPath(), name + ".mp4", 8000, 16, 1, 0, 64, 48, 10, true);
        for (int i = 0; i < 3; i++) {
            jni.nativePushMjpegFrameToMuxer(MediaTestData.jpeg(64, 48, Color.YELLOW));
        }
        jni.nativeCloseMuxer();
        return new File(tmp.getRoot(), name + ".mp4");
    }

    @Test
    public void a1440RecordingIsReplacedByItsH264Copy() throws Exception {
        File mp4 = record("rec");
        long before = mp4.length();
        NaxMediaTranscodeHelper.transcodeRecordTo1440IfNeed(tmp.getRoot().getPath(), "rec", 1440);
        File temp = new File(tmp.getRoot(), "rec_1440_tmp.mp4");
        // Finished means the temporary copy and the .bak are both gone and the size has changed;
        // together these show the swap completed rather than being midway.
        assertTrue(MediaTestData.waitFor(() -> !temp.exists() && mp4.length() != before
                && !new File(mp4.getPath() + ".bak").exists(), 60000));
        // The avc1 tag shows the replacement holds H.264 video instead of the muxed JPEG frames.
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.US_ASCII).contains("avc1"));
    }

    @Test
    public void otherResolutionsLeaveTheRecordingAlone() throws Exception {
        File mp4 = record("keep");
        byte[] before = Files.readAllBytes(mp4.toPath());
        NaxMediaTranscodeHelper.transcodeRecordTo1440IfNeed(tmp.getRoot().getPath(), "keep", 1080);
        // The no-op case sends no completion signal, so the test sleeps briefly and then checks
        // that no temporary file appeared and the size is unchanged.
        Thread.sleep(500);
        assertFalse(new File(tmp.getRoot(), "keep_1440_tmp.mp4").exists());
        assertEquals(before.length, Files.readAllBytes(mp4.toPath()).length);
    }
}
