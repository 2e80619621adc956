/*
 * Runs NaxMediaTranscodingUtil on files in a temporary folder and checks the status it reports
 * through its device-message callback. transcode registers the callback under the file's base name
 * and passes the folder with a trailing separator. Each status lands in a blocking queue that the
 * tests poll for up to 60 s. A valid AVI must give status 0 and leave an MP4 with an ftyp box; a
 * broken one must give a nonzero status. In both cases the AVI is deleted afterwards.
 */
package com.syrerix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrerix.MediaTestData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NaxMediaTranscodingUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled from the util's callback thread and read by the test thread.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    private void transcode(String name) {
        NaxMediaTranscodingUtil util = new NaxMediaTranscodingUtil();
        util.setDeviceMessageCallback(name, (file, status) -> results.add(status));
        util.transcodingMediaFile(tmp.getRoot().getPath() + File.separator, name);
    }

    @Test
    public void downloadedAviBecomesMp4AndTheAviIsRemoved() throws Exception {
        File avi = MediaTestData.avi(tmp.getRoot(), 10, 10);
        transcode("rec");
        Integer code = results.poll(60, TimeUnit.SECONDS);
        assertNotNull(code);
        assertEquals(0, (int) code);
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        // Finding "ftyp" in the bytes read as ASCII shows the MP4 file-type box was written; it
        // says nothing about the frames.
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.US_ASCII).contains("ftyp"));
        // The AVI may be deleted after the status is reported, so its removal is polled for up to
        // 30 s.
        assertTrue(MediaTestData.waitFor(() -> !avi.exists(), 30000));
    }

    @Test
    public void brokenAviIsReportedAndStillRemoved() throws Exception {
        File avi = new File(tmp.getRoot(), "bad.avi");
        Files.write(avi.toPath(), "not a video".getBytes(StandardCharsets.US_ASCII));
        transcode("bad");
        Integer code = results.poll(60, TimeUnit.SECONDS);
        assertNotNull(code);
        assertNotEquals(0, (int) code);
        assertTrue(MediaTestData.waitFor(() -> !avi.exists(), 30000));
    }
}
