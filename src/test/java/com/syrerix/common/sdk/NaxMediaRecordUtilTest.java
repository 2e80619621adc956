/*
 * Tests the SD-card download path of NaxMediaRecordUtil. A handler is opened with device, folder,
 * name and size, and AVI bytes are written through the NaxPlayer singleton. The handler is then
 * closed and the file is transcoded to MP4. One anonymous listener stores download progress and
 * the transcoding result in atomics, which the test polls because transcoding finishes on another
 * thread. A second case checks that an argument map lacking fileSize makes openMediaFileHandler
 * refuse and write no file.
 */
package com.syrerix.common.sdk;

import com.syrerix.MediaTestData;
import com.syrerix.media.NaxPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NaxMediaRecordUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anSdDownloadBecomesAnH264Mp4AndItsAviIsRemoved() throws Exception {
        // The AVI is built in a fresh subfolder, so the root holds only what the handler and the
        // transcoder write there.
        byte[] source = Files.readAllBytes(MediaTestData.avi(tmp.newFolder(), 6, 10).toPath());
        AtomicInteger downloaded = new AtomicInteger();
        // -100 means no result yet, so the wait below can tell any real return code, 0 included,
        // from silence.
        AtomicInteger transcoded = new AtomicInteger(-100);
        NaxMediaRecordUtil util = new NaxMediaRecordUtil();
        // Only the progress and transcoding callbacks are checked; the playback callbacks are left
        // empty.
        util.setDeviceMessageCallback("dev1", new INaxRecodeListener() {
            public void onDevicePlaybackError(int error) {
            }

            public void onDevicePlaybackFileNameList(String date, List<String> fileList) {
            }

            public void onDevicePlaybackMediaStreamData(String devId, byte[] recvInfo, short fileSeq) {
            }

            public void onDevicePlaybackMessage(Map<String, Object> resultJs, String devId) {
            }

            public void onDownloadProgress(String fileName, int downloadSize, int fileSize) {
                downloaded.set(downloadSize);
            }

            public void onTranscoding(String fileName, int ret) {
                transcoded.set(ret);
            }
        });
        Map<String, Object> args = new HashMap<>();
        args.put("devId", "dev1");
        args.put("path", tmp.getRoot().getPath());
        args.put("fileName", "sd1");
        args.put("fileSize", source.length);
        // A return of 0 means the handler opened with fileSize equal to the source length; the
        // file it writes is sd1.avi under the root, as the final check shows.
        assertEquals(0, util.openMediaFileHandler(args, true, (short) -1));
        // The bytes go in through the player singleton, not the util, so the test relies on the
        // open handler receiving what the player writes.
        NaxPlayer.getInstance().writeAviRecordData(source);
        util.closeMediaFileHandler();
        // The last progress report equals the full source length, so every byte written was
        // counted by the time close returned.
        assertEquals(source.length, downloaded.get());

        util.transcodingMediaFile(tmp.getRoot().getPath(), "sd1", 0);
        // Waits up to 60 s because the transcoding result arrives off the test thread.
        assertTrue(MediaTestData.waitFor(() -> transcoded.get() != -100, 60000));
        assertEquals(0, transcoded.get());
        File mp4 = new File(tmp.getRoot(), "sd1.mp4");
        // An avc1 sample entry in the MP4 bytes shows the video track is H.264.
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.US_ASCII).contains("avc1"));
        // the listener hears the result before the callback goes on to delete the AVI
        assertTrue(MediaTestData.waitFor(() -> !new File(tmp.getRoot(), "sd1.avi").exists(), 30000));
    }

    @Test
    public void aHandlerWithoutItsFileSizeIsRefused() {
        Map<String, Object> args = new HashMap<>();
        args.put("devId", "dev1");
        args.put("path", tmp.getRoot().getPath());
        args.put("fileName", "sd2");
        // All other arguments are usable, so the -1 comes from the absent fileSize alone; the file
        // check shows the refusal happens before anything is written.
        assertEquals(-1, new NaxMediaRecordUtil().openMediaFileHandler(args, false, (short) 3));
        assertFalse(new File(tmp.getRoot(), "sd2.avi").exists());
    }
}
