/*
 * Tests SyrerixVideoView and RtspVideoView reading an AVI from a FileInputStream. The first case
 * covers preparation, buffering info, a seek before start, progress and completion. The second
 * covers an I/O error for a stream that is not RIFF, and the third checks that stopPlayback drops
 * callbacks from the stream it stopped. Listeners write into atomics that the test thread polls.
 */
package com.syrerix.common.sdk;

import android.os.Looper;

import com.syrerix.MediaTestData;
import com.syrerix.SyrerixVideoView;
import com.syrerix.media.player.IMediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspVideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsARecordingWithSeekProgressAndCompletion() throws Exception {
        File avi = MediaTestData.avi(tmp.getRoot(), 20, 20);
        SyrerixVideoView view = new SyrerixVideoView(RuntimeEnvironment.getApplication());
        AtomicBoolean prepared = new AtomicBoolean();
        AtomicBoolean completed = new AtomicBoolean();
        AtomicInteger info = new AtomicInteger();
        view.setOnPreparedListener(mp -> prepared.set(true));
        view.setOnInfoListener((mp, what, extra) -> {
            // Stores what only when extra is 0, so any info that carries a nonzero extra shows up
            // as -1.
            info.set(extra == 0 ? what : -1);
            return true;
        });
        view.setOnCompletionListener(mp -> completed.set(true));
        view.setVideoFd(new FileInputStream(avi));

        assertTrue(MediaTestData.waitFor(prepared::get, 30000));
        // The duration is reported in milliseconds once the view is prepared.
        assertEquals(1000, view.getDuration());
        // The info seen by preparation time is buffering start with extra 0.
        assertEquals(IMediaPlayer.MEDIA_INFO_BUFFERING_START, info.get());
        // paused until start: no frame is shown
        Thread.sleep(100);
        // The position stays 0 before start because nothing is shown while paused.
        assertEquals(0, view.getCurrentPosition());
        // Seeks before start, so playback begins from the 800 ms mark.
        view.seekTo(800);
        view.start();
        assertTrue(MediaTestData.waitFor(() -> view.getCurrentPosition() >= 800, 30000));
        // Once 800 of the 1000 ms have played, at least 80 percent is buffered.
        assertTrue(view.getBufferPercentage() >= 80);
        assertTrue(MediaTestData.waitFor(completed::get, 30000));
        // After completion the position rests at 950, below the 1000 ms duration.
        assertEquals(950, view.getCurrentPosition());
    }

    @Test
    public void aStreamThatIsNoAviReportsAnIoError() throws Exception {
        RtspVideoView view = new RtspVideoView(RuntimeEnvironment.getApplication());
        AtomicInteger extra = new AtomicInteger();
        view.setOnErrorListener((mp, what, e) -> {
            extra.set(e);
            return true;
        });
        File junk = tmp.newFile("junk.avi");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a riff file at all".getBytes());
        }
        view.setVideoFd(new FileInputStream(junk));
        assertTrue(MediaTestData.waitFor(() -> extra.get() != 0, 30000));
        // -1004 matches Android's MediaPlayer.MEDIA_ERROR_IO, which the listener receives as
        // extra.
        assertEquals(-1004, extra.get());
    }

    @Test
    public void stoppingDropsTheOldStreamsCallbacks() throws Exception {
        File avi = MediaTestData.avi(tmp.getRoot(), 2, 20);
        RtspVideoView view = new RtspVideoView(RuntimeEnvironment.getApplication());
        AtomicBoolean completed = new AtomicBoolean();
        view.setOnCompletionListener(mp -> completed.set(true));
        // Calling start before setVideoFd records a request to play; stopPlayback must clear it,
        // as isPlaybackRequested shows.
        view.start();
        view.setVideoFd(new FileInputStream(avi));
        view.stopPlayback();
        // The sleep and the looper idle let any completion the old stream posted run now, so a
        // false flag means it was dropped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(completed.get());
        assertFalse(view.isPlaybackRequested());
    }
}
