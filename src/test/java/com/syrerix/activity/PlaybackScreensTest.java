package com.syrerix.activity;

import static org.junit.Assert.assertTrue;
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
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** SD-card playback and download of an AP-mode camera, the stand-in, as the live view leaves its link. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private static final String DEV = "5b0007";
    private CameraStandIn camera;

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn(DEV);
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        // what the live view's start() does in AP mode
        SyrerixSdkUtil sdk = new SyrerixSdkUtil();
        sdk.registerDevice(true, "uid", null, DEV, null, null, new HashMap<>(java.util.Map.of("p2p", 0)));
        sdk.openConnection(DEV, SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort, 0, 0);
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
    }

    @After
    public void close() throws Exception {
        camera.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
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
        File dir = Files.createTempDirectory("sd").toFile();
        byte[] recording = Files.readAllBytes(MediaTestData.avi(dir, 40, 10).toPath());
        camera.recordings.get(20240501).replaceAll((hhmm, old) -> recording);
        VideoPlaybackActivity playback = openPlayback();
        RecyclerView list = playback.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // the newest recording of the newest day plays, and its progress moves
        SeekBar progress = playback.findViewById(R.id.id_seek_bar);
        TextView playing = playback.findViewById(R.id.tv_select_time);
        await(() -> "202405011405".contentEquals(playing.getText()));
        await(() -> progress.getProgress() > 0);

        // the user drags the time rule back to about half past nine (4.5 px a minute) and lets go
        View rule = playback.findViewById(R.id.timeRuleView);
        long t = SystemClock.uptimeMillis();
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        for (int x = 30; x <= 1224; x += 6) {
            rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_MOVE, 1224, 10, 0));
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_UP, 1224, 10, 0));
        await(() -> "202405010930".contentEquals(playing.getText()));
        assertTrue(camera.requests.stream().anyMatch(r -> r.optInt("code") == 406 && r.optInt("hours") == 9 && r.optInt("minute") == 30));
        await(() -> progress.getProgress() > 0 && progress.getProgress() < 100);
    }
}
