/*
 * Drives SyrerixMediaRecorder with two JPEG frames around one audio block, waits for the file to
 * grow, stops it, and checks the bytes on disk and the thumbnail. The audio is 160 zero bytes,
 * which at 16-bit mono is 80 samples, 10 ms at 8000 Hz.
 */
package com.syrerix;

import android.graphics.Color;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyrerixMediaRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsLiveFramesToMp4WithTheFirstFrameAsThumbnail() throws Exception {
        SyrerixMediaRecorder.NaxRecordInfo info = new SyrerixMediaRecorder.NaxRecordInfo();
        info.videoEnable = true;
        info.audioEnable = true;
        info.fullFilePath = tmp.getRoot().getPath();
        info.fileName = "live.mp4";
        info.sampleRate = 8000;
        info.bits = 16;
        info.channel = 1;
        info.width = 32;
        info.height = 24;
        info.fps = 10;
        byte[] first = MediaTestData.jpeg(32, 24, Color.GREEN);
        byte[] second = MediaTestData.jpeg(32, 24, Color.BLUE);
        SyrerixMediaRecorder recorder = SyrerixMediaRecorder.instance();
        recorder.startRecord(info);
        recorder.recordVideoData(first);
        recorder.recordAudioData(new byte[160]);
        recorder.recordVideoData(second);
        File mp4 = new File(tmp.getRoot(), "live.mp4");
        // 32 + both frame lengths + 320; the asserts below expect the first frame to start at
        // offset 32.
        long written = 32 + first.length + 320 + second.length;
        // Polls for up to 30 seconds, so a stalled recorder fails here instead of hanging.
        assertTrue(MediaTestData.waitFor(() -> mp4.length() >= written, 30000));
        recorder.stopRecord();

        // The thumbnail must be the first frame's bytes unchanged, encoded with Base64.DEFAULT.
        assertEquals(Base64.encodeToString(first, Base64.DEFAULT), recorder.getThumbnailBase64());
        byte[] file = Files.readAllBytes(mp4.toPath());
        // An MP4 opens with its ftyp box, whose type sits at bytes 4 to 7 after the 4-byte size.
        assertEquals("ftyp", new String(file, 4, 4, StandardCharsets.US_ASCII));
        byte[] firstInFile = new byte[first.length];
        System.arraycopy(file, 32, firstInFile, 0, first.length);
        assertArrayEquals(first, firstInFile);
        assertTrue(new String(file, StandardCharsets.US_ASCII).contains("moov"));
    }
}
