/*
 * Tests the WebRTC live view, playback and download screens against a CameraStandIn on loopback,
 * with SyrerixRtcEngine's AP gateway pointed at its port. Each test starts a fresh camera that has
 * two saved areas, then opens UdpDeviceActivityWebRtc with an apMode intent. openLive waits until
 * the camera holds the phone's SDP with candidates and the data points allow motor_move. The tests
 * then click or touch views and check what the camera recorded in its requests, data points and
 * talkback. The dual-lens tests swap in a ScreenRig's camera and open their screen from the home
 * card. Teardown stops the activity, camera and rig and resets the static RtcData.DPList, so no
 * data points carry into the next test.
 */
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

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.MediaTestData;
import com.syrerix.activity.ScreenRig;
import com.syrerix.activity.StandIns;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/**
 * The WebRTC live view against the stand-in camera in AP mode: offer and answer over the device stack, then the data channel.
 * The live view of a camera with a second lens is opened from its card on the home screen, against the backend stand-in too.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = UdpDeviceActivityWebRtcTest.ShadowSurfaceViewHolder.class)
public class UdpDeviceActivityWebRtcTest {
    /** Robolectric's surface holder has no Surface; a device's has one, invalid until it is created. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewHolder extends ShadowSurfaceView {
        /**
         * One Surface per shadow is returned on every call, so showVideo finds the picture by the
         * same surface object the view draws to.
         */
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

    /**
     * Serves as both id and devicesCode in the live view's intent and as the camera's id.
     */
    private static final String DEV = "08c0ffee";
    private CameraStandIn camera;
    private ActivityController<? extends UdpDeviceActivityWebRtc> controller;
    private ScreenRig rig;

    @Before
    public void startCamera() throws Exception {
        StandIns.noClickYet();
        camera = withRecording(new CameraStandIn(DEV));
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        // start(0) takes any free port and returns it; the engine's AP gateway is pointed there so
        // the screens reach this camera.
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
    }

    /** A WebRTC camera with two saved areas; its card holds its fixed recordings, the newest 2024-05-01 14:05. */
    private static CameraStandIn withRecording(CameraStandIn camera) throws Exception {
        camera.webRtcLive = true;
        // The region dialog lists these two areas as rows 0 (Door) and 1 (Gate), followed by a row
        // that adds a new one.
        camera.settings.put("roi_info", new JSONArray().put(new JSONObject().put("name", "Door").put("hor", 1).put("ver", 2))
                .put(new JSONObject().put("name", "Gate").put("hor", 3).put("ver", 4)));
        return camera;
    }

    @After
    public void close() throws Exception {
        // controller stays null when a test fails before any screen is opened.
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
        if (rig != null) rig.stop();
        RtcData.DPList = new JSONArray();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper by 20 ms of virtual time and sleeps 20 ms of real time,
        // since results come both from posted main-thread work and from other threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checking once more after the loop lets a condition that became true in the last round
        // pass.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the live view as MainFragment does and waits until the camera has the answer and the device's data points are in. */
    private UdpDeviceActivityWebRtc openLive() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UdpDeviceActivityWebRtc.class)
                .putExtra("data", "{\"id\":\"" + DEV + "\",\"devicesCode\":\"" + DEV + "\",\"devicesName\":\"Hall\"}")
                .putExtra("apMode", true);
        controller = Robolectric.buildActivity(UdpDeviceActivityWebRtc.class, intent).setup();
        // A request with code 230 whose sdp carries an a=candidate line must reach the camera
        // before the test goes on.
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 230 && r.optString("sdp").contains("a=candidate")));
        // GetAuth("motor_move") turns true once the device's data points are in.
        await(() -> RtcData.GetAuth("motor_move"));
        return controller.get();
    }

    /** The camera's video shows in the live view: the phone's decoder has drawn its picture. */
    private void showVideo(UdpDeviceActivityWebRtc live) throws Exception {
        // Both must hold: the loading view is gone, and ShadowEglRenderer holds a picture for the
        // nax_ap surface.
        await(() -> live.findViewById(R.id.tv_play_load).getVisibility() == View.GONE
                && gpu.ShadowEglRenderer.picture(((SurfaceView) live.findViewById(R.id.nax_ap)).getHolder().getSurface()) != null);
    }

    @Test
    public void liveViewAnswersTheCameraOfferAndShowsVideo() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        showVideo(live);
        live.findViewById(R.id.ll_playback_active).performClick();
        Intent playback = shadowOf(live).getNextStartedActivity();
        assertEquals(VideoPlaybackWebRtcActivity.class.getName(), playback.getComponent().getClassName());
        // The playback screen is started for the first video track, named video0.
        assertEquals("video0", playback.getStringExtra("trackId"));
    }

    /** The speaker switch plays the camera's sound; the held talk button sends the microphone to the camera, then gives the speaker back. */
    @Test
    public void speakerPlaysTheCamerasSoundAndTheHeldTalkButtonReachesTheCamera() throws Exception {
        // RECORD_AUDIO is granted before the screen opens so that the talk button can record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();
        // This listener counts the bytes written to any AudioTrack; it is added statically, so the
        // finally block removes it before the next test.
        org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> played.addAndGet(pcm.length);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            UdpDeviceActivityWebRtc live = openLive();
            live.findViewById(R.id.iv_ic_voice).performClick();
            await(() -> played.get() > 0);
            View talk = live.findViewById(R.id.rl_mic);
            long t = SystemClock.uptimeMillis();
            // Pressing the talk button deselects the speaker switch while the microphone's bytes
            // reach the camera's talkback; lifting the finger selects the switch again.
            talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertFalse(live.findViewById(R.id.iv_ic_voice).isSelected());
            await(() -> camera.talkback.size() > 0);
            talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(live.findViewById(R.id.iv_ic_voice).isSelected());
        } finally {
            org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    @Test
    public void savedRegionTurnsTheCameraAndANewOneTakesASnapshotOfTheView() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        showVideo(live);
        live.findViewById(R.id.iv_roi).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RoiDialog);
        RecyclerView regions = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Three rows: the two saved areas and the add row.
        await(() -> regions.getChildCount() == 3);
        // Tapping the image of row 1 (Gate) makes the screen send motor_position with idx 1.
        regions.getChildAt(1).findViewById(R.id.iv_roi_img).performClick();
        await(() -> camera.webRtc.dataPoints().optJSONObject("motor_position") != null);
        assertEquals(1, camera.webRtc.dataPoints().getJSONObject("motor_position").getInt("idx"));
        regions.getChildAt(2).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RoiAddDialog);
        // The name the add dialog fills in must be the one sent in roi_add once it is confirmed.
        String name = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_roi_name)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_roi_right).performClick();
        await(() -> camera.webRtc.dataPoints().optJSONObject("roi_add") != null);
        assertEquals(name, camera.webRtc.dataPoints().getJSONObject("roi_add").getString("name"));
    }

    @Test
    public void screenshotAndRecordingOfTheViewAreSaved() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        showVideo(live);
        live.findViewById(R.id.iv_ic_camera).performClick();
        await(() -> newest(Config.CACHE_IMG_PATH, ".jpg") != null);
        // More than four colours shows the screenshot holds the picture rather than a blank frame.
        assertTrue(MediaTestData.colours(newest(Config.CACHE_IMG_PATH, ".jpg")) > 4);
        live.findViewById(R.id.iv_ic_video).performClick();
        // Records for two seconds of real time between the start click and the stop click.
        Thread.sleep(2000);
        live.findViewById(R.id.iv_ic_video).performClick();
        // The toast with NAX_text_430 comes after the stop; only then is the newest MP4 probed for
        // h264 in an mp4 container.
        await(() -> live.getString(R.string.NAX_text_430).equals(((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_toast_text)).getText().toString()));
        String probed = MediaTestData.probe(newest(Config.VideoSavePath, ".mp4"));
        assertTrue(probed, probed.contains("h264") && probed.contains("mp4"));
    }

    private static File newest(String dir, String suffix) {
        File[] found = new File(dir).listFiles((d, name) -> name.endsWith(suffix));
        // Null when the folder is missing or holds no file with the suffix.
        return found == null || found.length == 0 ? null : found[0];
    }

    /** The playback button of the live view, as a user taps it: the screen that it starts. */
    private VideoPlaybackWebRtcActivity openPlayback(UdpDeviceActivityWebRtc live) {
        live.findViewById(R.id.ll_playback_active).performClick();
        // The intent the button started is built into a real activity, the way the system would
        // open it.
        return Robolectric.buildActivity(VideoPlaybackWebRtcActivity.class, shadowOf(live).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void playbackListsTheCardsRecordingsAndPlaysTheNewest() throws Exception {
        openPlayback(openLive());
        awaitReplayOfTheRecording();
    }

    /** The playback screen switches the camera to its card and asks for the newest recording. */
    private void awaitReplayOfTheRecording() throws Exception {
        // The playback screen first sets play_src to 2 and then sends replay for the card's newest
        // recording, 20240501 at 14:05.
        await(() -> camera.webRtc.dataPoints().optInt("play_src", -1) == 2);
        await(() -> camera.webRtc.dataPoints().optJSONObject("replay") != null);
        JSONObject replay = camera.webRtc.dataPoints().getJSONObject("replay");
        assertEquals(20240501, replay.getInt("date"));
        assertEquals(14, replay.getInt("hour"));
        assertEquals(5, replay.getInt("min"));
    }

    /** A pull-up past the end of the recordings' list, as a finger does it. */
    private static void pullUp(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 0, 0));
    }

    @Test
    public void aPullThatTheClickGateDropsLeavesTheNextPullLoadingTheEarlierDay() throws Exception {
        // A copy of the 20240501 recordings, filed under 20240430, gives the list an earlier day
        // to load; the new TreeMap keeps the two days separate.
        camera.recordings.put(20240430, new java.util.TreeMap<>(camera.recordings.get(20240501)));
        VideoPlaybackWebRtcActivity playback = openPlayback(openLive());
        awaitReplayOfTheRecording();
        RecyclerView list = playback.findViewById(R.id.recyclerView);
        Config.notPlayDoubleChick(); // a tap just before: the gate drops the first pull's request
        pullUp(list);
        Thread.sleep(2100); // the screens' click debounce runs on the wall clock
        pullUp(list);
        // The second pull must ask for the list of 20240430, the day before the one shown.
        await(() -> camera.webRtc.dataPoints().optJSONObject("replay_vlist") != null
                && camera.webRtc.dataPoints().optJSONObject("replay_vlist").optInt("date") == 20240430);
    }

    @Test
    public void dataPointsFromTheDeviceLetTheMotorPadSend() throws Exception {
        UdpDeviceActivityWebRtc live = openLive();
        // The data points allow motor_move but not flip.
        assertFalse(RtcData.GetAuth("flip"));
        View up = live.findViewById(R.id.btn_central_up);
        long t = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A press and release 50 ms later on the up button sends motor_move with value 0.
        up.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        await(() -> camera.webRtc.dataPoints().optInt("motor_move", -1) == 0);
    }

    /** From the live view to the download screen, where the card's recording is chosen; the camera is asked for it. */
    private ActivityController<FileDownloadWebRtcActivity> startDownload() throws Exception {
        VideoPlaybackWebRtcActivity playback = openPlayback(openLive());
        await(() -> camera.webRtc.dataPoints().optJSONObject("replay") != null);
        Thread.sleep(2100); // the screens' click debounce runs on the wall clock
        playback.findViewById(R.id.download_file).performClick();
        ActivityController<FileDownloadWebRtcActivity> download = Robolectric.buildActivity(FileDownloadWebRtcActivity.class,
                shadowOf(playback).getNextStartedActivity()).setup();
        // Idling the main looper fills the recordings list before its item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        download.get().findViewById(R.id.ll_item_fd).performClick();
        download.get().findViewById(R.id.btn_download).performClick();
        // The partial file is named after the recording's date and time, 2024-05-01 14:05, so
        // 202405011405.avi.
        await(() -> new File(Config.DOWNLOAD_VIDEO_PATH + "202405011405.avi").exists());
        return download;
    }

    @Test
    public void recordingChosenOnTheDownloadScreenArrivesAsMp4() throws Exception {
        FileDownloadWebRtcActivity download = startDownload().get();
        File mp4 = new File(Config.DOWNLOAD_VIDEO_PATH + "202405011405.mp4");
        TextView finished = download.findViewById(R.id.tv_download_progress);
        // The progress text ending in (1/1) means one file of one is done.
        await(() -> finished.getText().toString().endsWith("(1/1)"));
        assertTrue(new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.US_ASCII).contains("ftyp"));
    }

    @Test
    public void cancelOnTheDownloadScreenWithoutTheCardsListKeepsItOpen() {
        // the playback screen passes no list while the camera hasn't sent its recordings
        FileDownloadWebRtcActivity download = Robolectric.buildActivity(FileDownloadWebRtcActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileDownloadWebRtcActivity.class).putExtra("devId", DEV)).setup().get();
        download.findViewById(R.id.tv_cancel).performClick();
        // Without a list the cancel button leaves the screen open.
        assertFalse(download.isFinishing());
    }

    @Test
    public void leavingTheDownloadScreenCancelsTheTransferAndDropsThePartialFile() throws Exception {
        startDownload().pause().stop().destroy();
        // Destroying the screen must delete the partial AVI, so its removal is polled.
        await(() -> !new File(Config.DOWNLOAD_VIDEO_PATH + "202405011405.avi").exists());
    }

    /**
     * Taps the card of a camera with a second lens on the home screen: the dual live view opens and answers its offer.
     * Each test's camera has its own code: the device stack keeps a camera's registration once its screen is left.
     */
    private UdpDeviceActivityWebRtcDual openDualLive(String devicesCode) throws Exception {
        // The test's own camera is stopped, since ScreenRig brings its own, which replaces it.
        camera.stop();
        rig = new ScreenRig(devicesCode, "{\"liveStrInterType\":\"webrtc\",\"viseCam\":\"200\"}");
        camera = withRecording(rig.camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        controller = rig.openFromCard(UdpDeviceActivityWebRtcDual.class);
        await(() -> RtcData.GetAuth("motor_move"));
        return (UdpDeviceActivityWebRtcDual) controller.get();
    }

    @Test
    public void dualLiveViewOpensFromTheCardAndShowsThePicture() throws Exception {
        showVideo(openDualLive("5b0012"));
    }

    @Test
    public void dualPlaybackOpensFromTheDualLiveViewAndPlaysTheCardsRecording() throws Exception {
        UdpDeviceActivityWebRtcDual live = openDualLive("5b0013");
        live.findViewById(R.id.ll_playback_active).performClick();
        // rig.follow builds the screen that the playback button started.
        VideoPlaybackWebRtcDualActivity playback = rig.follow(live, VideoPlaybackWebRtcDualActivity.class);
        awaitReplayOfTheRecording();
        assertTrue(playback.findViewById(R.id.download_file).getHeight() > 0); // a row pushed off the page gets no height
    }
}
