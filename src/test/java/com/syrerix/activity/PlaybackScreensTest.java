/*
 * Tests SD-card playback and download against a CameraStandIn reached in AP mode. connect() signs
 * in, sets the download folder, starts the camera, opens the link with linkInApMode and fills
 * every 20240501 recording with one generated AVI. PlaybackPickersTest reuses linkInApMode and
 * await. Each test opens VideoPlaybackActivity with the device JSON and apMode and waits for the
 * newest recording, 202405011405, to play. It then checks seeking, resuming after the download
 * page, or a full download through to the home screen's album. Results are read from views and
 * from camera.requests.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.MediaTestData;
import com.syrerix.common.config.Config;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.dialog.DownloadPictureDialog;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** SD-card playback and download of an AP-mode camera, the stand-in, as the live view leaves its link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaybackScreensTest {
    @Rule
    public StandIns standIns = new StandIns();
    private static final String DEV = "5b0007";
    private CameraStandIn camera;

    @Before
    public void connect() throws Exception {
        standIns.signIn(RuntimeEnvironment.getApplication());
        // the download folder, as the home screen sets it at the app's start
        Config.DOWNLOAD_VIDEO_PATH = new File(Config.getAppPicturesDirectory(RuntimeEnvironment.getApplication()), "downloadVideo") + "/";
        camera = new CameraStandIn(DEV);
        linkInApMode(camera, DEV);
        // the camera's recordings: 4 s of video and sound each
        byte[] recording = Files.readAllBytes(MediaTestData.avi(Files.createTempDirectory("sd").toFile(), 40, 10).toPath());
        // Every recording of 20240501 gets the same generated bytes, so whichever one plays or
        // downloads has playable media.
        camera.recordings.get(20240501).replaceAll((hhmm, old) -> recording);
    }

    @After
    public void close() throws Exception {
        camera.stop();
    }

    /** Starts the camera and opens the link to it, as the live view's start() does in AP mode. */
    static void linkInApMode(CameraStandIn camera, String dev) throws Exception {
        // These fields are static, so any later link attempt in the same process uses this
        // address.
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        // start(0) returns the port the camera listens on, and that port becomes the gateway port.
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        SyrerixSdkUtil sdk = new SyrerixSdkUtil();
        sdk.registerDevice(true, "uid", null, dev, null, null, new HashMap<>(Map.of("p2p", 0)));
        sdk.openConnection(dev, SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort, 0, 0);
        // The link counts as open once the camera has received a code-4 request.
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds, each advancing the main looper 10 ms and sleeping 10 ms of wall time,
        // so a condition gets at least 30 s before fail().
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Idling runs the UI work posted to the main looper, and the sleep gives background
            // threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The live view's playback entry starts the screen with the device and the AP mode. */
    private VideoPlaybackActivity openPlayback() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("data", "{\"id\":\"" + DEV + "\",\"devicesCode\":\"" + DEV + "\",\"devicesName\":\"Hall\"}")
                .putExtra("apMode", true);
        return Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
    }

    @Test
    public void listsPlaysAndSeeksARecording() throws Exception {
        VideoPlaybackActivity playback = openPlayback();
        RecyclerView list = playback.findViewById(R.id.recyclerView);
        // Two list entries show that the day's recordings have loaded.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // the newest recording of the newest day plays, and its progress moves
        SeekBar progress = playback.findViewById(R.id.id_seek_bar);
        TextView playing = playback.findViewById(R.id.tv_select_time);
        await(() -> "202405011405".contentEquals(playing.getText()));
        // Progress above 0 shows that playback is advancing.
        await(() -> progress.getProgress() > 0);

        // the user drags the time rule back to about half past nine (4.5 px a minute) and lets go
        View rule = playback.findViewById(R.id.timeRuleView);
        long t = SystemClock.uptimeMillis();
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // 200 moves of 6 px, 10 ms apart, carry the pointer from x 30 to 1224. At 4.5 px a minute,
        // 1224 px is 272 min, so 14:05 goes back to about 09:33, and the screen is expected to
        // land on 09:30.
        for (int x = 30; x <= 1224; x += 6) {
            rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        // The pointer rests at 1224 for 500 ms before lifting, so the release follows no movement.
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_MOVE, 1224, 10, 0));
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_UP, 1224, 10, 0));
        await(() -> "202405010930".contentEquals(playing.getText()));
        // The seek reached the camera as a code-406 request with hours 9 and minute 30.
        assertTrue(camera.requests.stream().anyMatch(r -> r.optInt("code") == 406 && r.optInt("hours") == 9 && r.optInt("minute") == 30));
        // Progress strictly between 0 and 100 shows the new position playing.
        await(() -> progress.getProgress() > 0 && progress.getProgress() < 100);
    }

    @Test
    public void playbackResumesOnTheReturnFromTheDownloadPage() throws Exception {
        VideoPlaybackActivity playback = openPlayback();
        TextView playing = playback.findViewById(R.id.tv_select_time);
        await(() -> "202405011405".contentEquals(playing.getText()));
        // Screens ignore a tap within 2 s of the last one by wall clock, so this waits past that
        // window.
        Thread.sleep(2100);
        playback.findViewById(R.id.download_file).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the Intent that started
        // FileDownloadActivity.
        await(() -> (next[0] = StandIns.started(playback, FileDownloadActivity.class)) != null);
        // Counts the code-406 requests so far; resuming must send another.
        long streams = camera.requests.stream().filter(r -> r.optInt("code") == 406).count();
        // the download page closes with RESULT_OK, as it does when the user leaves it
        shadowOf(playback).receiveResult(next[0], android.app.Activity.RESULT_OK, new Intent());
        // A count above the earlier one shows that playback started again after the result.
        await(() -> camera.requests.stream().filter(r -> r.optInt("code") == 406).count() > streams);
    }

    @Test
    public void downloadsARecordingToTheAlbum() throws Exception {
        // The home screen is built first and kept, so the album Intent at the end can be delivered
        // to it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        VideoPlaybackActivity playback = openPlayback();
        RecyclerView recordings = playback.findViewById(R.id.recyclerView);
        await(() -> recordings.getAdapter() != null && recordings.getAdapter().getItemCount() == 2);
        TextView playing = playback.findViewById(R.id.tv_select_time);
        await(() -> "202405011405".contentEquals(playing.getText()));
        // the screens take a tap 2 s after the last one at the earliest (the wall clock)
        Thread.sleep(2100);
        playback.findViewById(R.id.download_file).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = StandIns.started(playback, FileDownloadActivity.class)) != null);

        FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, next[0]).setup().get();
        RecyclerView hours = download.findViewById(R.id.recyclerView);
        // Two hour rows, with at least one child laid out, so getChildAt(0) below exists.
        await(() -> hours.getAdapter() != null && hours.getAdapter().getItemCount() == 2 && hours.getChildCount() > 0);
        // the 14:00 - 14:59 row's one recording
        RecyclerView twoOClock = hours.getChildAt(0).findViewById(R.id.recyclerView);
        // Selects the single recording of the first hour row, 14:00 to 14:59.
        twoOClock.getChildAt(0).findViewById(R.id.ll_item_fd).performClick();
        download.findViewById(R.id.btn_download).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DownloadPictureDialog);
        // Starting from the dialog writes 202405011405.mp4 into DOWNLOAD_VIDEO_PATH.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_download_picture_start).performClick();
        File saved = new File(Config.DOWNLOAD_VIDEO_PATH, "202405011405.mp4");
        // File.length gives 0 while the file is missing, so a positive length means data has been
        // written.
        await(() -> saved.length() > 0);

        // the progress page, once done, leads to the album, whose videos list the download
        Thread.sleep(2100);
        // Opens the progress page once the tap window has passed.
        download.findViewById(R.id.tv_download_progress).performClick();
        Intent[] progress = new Intent[1];
        await(() -> (progress[0] = StandIns.started(download, FileDownloadProgressActivity.class)) != null);
        FileDownloadProgressActivity done = Robolectric.buildActivity(FileDownloadProgressActivity.class, progress[0]).setup().get();
        done.findViewById(R.id.tv_go_album).performClick();
        // StandIns.started returns the Intent that opened MainActivity; its tab extra must be 1.
        Intent album = StandIns.started(done, MainActivity.class);
        assertEquals(1, album.getIntExtra("tab", 0));
        // The Intent is delivered to the home screen built at the start.
        home.newIntent(album);
        await(() -> home.get().findViewById(R.id.videoTable) != null);
        // Opens the video table, whose list must then hold exactly the one download.
        home.get().findViewById(R.id.videoTable).performClick();
        await(() -> {
            RecyclerView videos = home.get().findViewById(R.id.recyclerViewVideo);
            return videos != null && videos.getAdapter() != null && videos.getAdapter().getItemCount() == 1;
        });
    }
}
