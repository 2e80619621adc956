package com.syrerix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.syrerix.MediaTestData;
import com.syrerix.common.config.Config;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** The WebRTC live view against the stand-in camera in AP mode: offer and answer over the device stack, then the data channel. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = UdpDeviceActivityWebRtcTest.ShadowSurfaceViewHolder.class)
public class UdpDeviceActivityWebRtcTest {
    /** Robolectric's surface holder has no Surface; a device's has one, invalid until it is created. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewHolder extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static final String DEV = "08c0ffee";
    private CameraStandIn camera;
    private ActivityController<UdpDeviceActivityWebRtc> controller;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(DEV);
        camera.webRtcData.put("dp_list", new JSONArray()
                .put(new JSONObject().put("motor_move", new JSONArray()))
                .put(new JSONObject().put("file_download", new JSONArray()))
                .put(new JSONObject().put("play_src", new JSONArray()))
                .put(new JSONObject().put("replay_idx", new JSONArray()))
                .put(new JSONObject().put("replay_vlist", new JSONArray()))
                .put(new JSONObject().put("replay", new JSONArray())));
        // the card holds one recording, 2024-01-05 15:30
        camera.webRtcData.put("replay_idx", new JSONObject().put("timeAxis", new JSONArray().put("20240105")));
        camera.webRtcData.put("replay_vlist", new JSONObject().put("date", 20240105).put("success", true)
                .put("dateHourLink", new JSONArray().put(new JSONObject().put("hour", 15).put("minSeg", 1L << 30).put("reminder", 0))));
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
    }


    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
        RtcData.DPList = new JSONArray();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the live view as MainFragment does and waits until the camera has the answer and the device's data points are in. */
    private UdpDeviceActivityWebRtc openLive() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UdpDeviceActivityWebRtc.class)
                .putExtra("data", "{\"id\":\"" + DEV + "\",\"devicesCode\":\"" + DEV + "\",\"devicesName\":\"Hall\"}")
                .putExtra("apMode", true);
        controller = Robolectric.buildActivity(UdpDeviceActivityWebRtc.class, intent).setup();
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 230 && r.optString("sdp").contains("a=candidate")));
        await(() -> RtcData.GetAuth("motor_move"));
        return controller.get();
    }

    @Test
    public void liveViewAnswersTheCameraOfferAndShowsVideo() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        byte[] keyFrame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        await(() -> {
            try {
                camera.webRtc.sendVideo(keyFrame, true, SystemClock.uptimeMillis() * 1000);
            } catch (IOException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return live.findViewById(R.id.tv_play_load).getVisibility() == View.GONE;
        });
        live.findViewById(R.id.ll_playback_active).performClick();
        Intent playback = shadowOf(live).getNextStartedActivity();
        assertEquals(VideoPlaybackWebRtcActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("video0", playback.getStringExtra("trackId"));
    }

    /** The playback button of the live view, as a user taps it: the screen that it starts. */
    private VideoPlaybackWebRtcActivity openPlayback(UdpDeviceActivityWebRtc live) {
        live.findViewById(R.id.ll_playback_active).performClick();
        return Robolectric.buildActivity(VideoPlaybackWebRtcActivity.class, shadowOf(live).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void playbackListsTheCardsRecordingsAndPlaysTheNewest() throws Exception {
        openPlayback(openLive());
        await(() -> camera.webRtc.dataPoints().optInt("play_src", -1) == 2);
        await(() -> camera.webRtc.dataPoints().optJSONObject("replay") != null);
        JSONObject replay = camera.webRtc.dataPoints().getJSONObject("replay");
        assertEquals(20240105, replay.getInt("date"));
        assertEquals(15, replay.getInt("hour"));
        assertEquals(30, replay.getInt("min"));
    }

    @Test
    public void dataPointsFromTheDeviceLetTheMotorPadSend() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        assertFalse(RtcData.GetAuth("flip"));
        View up = live.findViewById(R.id.btn_central_up);
        long t = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        await(() -> camera.webRtc.dataPoints().optInt("motor_move", -1) == 0);
    }

    @Test
    public void recordingChosenOnTheDownloadScreenArrivesAsMp4() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        VideoPlaybackWebRtcActivity playback = openPlayback(openLive());
        await(() -> camera.webRtc.dataPoints().optJSONObject("replay") != null);
        Thread.sleep(2100); // the screens' click debounce runs on the wall clock
        playback.findViewById(R.id.download_file).performClick();
        FileDownloadWebRtcActivity download = Robolectric.buildActivity(FileDownloadWebRtcActivity.class,
                shadowOf(playback).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        download.findViewById(R.id.ll_item_fd).performClick();
        new File(Config.DOWNLOAD_VIDEO_PATH).mkdirs();
        download.findViewById(R.id.btn_download).performClick();
        await(() -> camera.webRtc.dataPoints().optJSONObject("file_download") != null);
        int mediaId = camera.webRtc.dataPoints().getJSONObject("file_download").getInt("mediaId");
        await(() -> new File(Config.DOWNLOAD_VIDEO_PATH + "202401051530.avi").exists());
        camera.webRtc.sendFile(mediaId, Files.readAllBytes(MediaTestData.avi(Files.createTempDirectory("sd").toFile(), 10, 10).toPath()));
        File mp4 = new File(Config.DOWNLOAD_VIDEO_PATH + "202401051530.mp4");
        TextView finished = download.findViewById(R.id.tv_download_progress);
        await(() -> finished.getText().toString().endsWith("(1/1)"));
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.US_ASCII).contains("ftyp"));
    }
}
