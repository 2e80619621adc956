/*
 * Tests NaxMediaView2 playing an SD recording whose AVI bytes are written into the fifo_avi file
 * in the app's data directory. The view posts AnyEventType events on the default EventBus. The
 * test collects these in a thread-safe list and looks them up by msg_id. A second case checks that
 * prepareForStreamSwitch releases a thread that is still writing a long recording into the FIFO.
 */
package com.syrerix.common.sdk;

import android.app.Application;
import android.os.Looper;

import com.syrerix.MediaTestData;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.MessageBackBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaxMediaView2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write because events arrive from other threads while the test thread iterates over
     * the list.
     */
    private final List<AnyEventType> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(AnyEventType event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        // Only the first test registers; unregistering keeps events from a later test from
        // reaching this object.
        EventBus.getDefault().unregister(this);
    }

    /**
     * True once any collected event carries the code; events are never removed, so a code seen
     * once stays seen.
     */
    private boolean posted(int code) {
        for (AnyEventType event : events) {
            if (event.msg_id == code) return true;
        }
        return false;
    }

    /** The playback stream reaches the player through the FIFO; progress is posted every second. */
    @Test
    public void playsAnSdRecordingFromTheFifoWithProgress() throws Exception {
        EventBus.getDefault().register(this);
        Application app = RuntimeEnvironment.getApplication();
        byte[] recording = Files.readAllBytes(MediaTestData.avi(tmp.getRoot(), 30, 20).toPath());
        NaxMediaView2 media = new NaxMediaView2(app, new RtspVideoView(app));
        // The view is reset before the FIFO is opened, and the whole recording is then written on
        // the test thread.
        media.reset((short) 1, true);
        try (FileOutputStream fifo = new FileOutputStream(new File(app.getApplicationInfo().dataDir, "fifo_avi"))) {
            fifo.write(recording);
        }
        // Code 102 must be posted before the seek is issued.
        assertTrue(MediaTestData.waitFor(() -> posted(102), 30000));
        media.seekTo(1000);
        // Code 103 must follow the seek.
        assertTrue(MediaTestData.waitFor(() -> posted(103), 30000));
        // the progress loop runs on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean progressed = false;
        for (AnyEventType event : events) {
            // A 104 event whose bean code is at least 1000 shows the reported position is at or
            // past the 1000 ms seek target.
            progressed |= event.msg_id == 104 && ((MessageBackBean) event.obj).getCode() >= 1000;
        }
        assertTrue(progressed);
        media.releasePlayer();
    }

    /** A switch to another recording while one plays: the rest of the old stream still goes through the FIFO. */
    @Test
    public void aStreamSwitchDoesNotHoldTheFeeder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A much longer recording than the first test's, so the feeder is still writing when the
        // switch happens.
        byte[] recording = Files.readAllBytes(MediaTestData.avi(tmp.getRoot(), 600, 20).toPath());
        NaxMediaView2 media = new NaxMediaView2(app, new RtspVideoView(app));
        media.reset((short) 1, true);
        Thread feeder = new Thread(() -> {
            try (FileOutputStream fifo = new FileOutputStream(new File(app.getApplicationInfo().dataDir, "fifo_avi"))) {
                fifo.write(recording);
            } catch (java.io.IOException closed) {
                // the FIFO was closed under it
            }
        });
        feeder.start();
        // Called while the feeder may still be blocked writing; the feeder must end within 5 s,
        // either by finishing or by getting an IOException.
        media.prepareForStreamSwitch();
        feeder.join(5000);
        assertFalse(feeder.isAlive());
        media.releasePlayer();
    }
}
