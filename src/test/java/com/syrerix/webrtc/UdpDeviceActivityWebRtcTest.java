package com.syrerix.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
    private final BlockingQueue<AnyEventType> events = new LinkedBlockingQueue<>();
    private CameraStandIn camera;
    private ActivityController<UdpDeviceActivityWebRtc> controller;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(DEV);
        camera.webRtcData.put("dp_list", new JSONArray()
                .put(new JSONObject().put("motor_move", new JSONArray()))
                .put(new JSONObject().put("file_download", new JSONArray())));
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(AnyEventType event) {
        events.add(event);
    }

    @After
    public void close() throws Exception {
        EventBus.getDefault().unregister(this);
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
    public void recordingDownloadsOverTheDataChannel() throws Exception {
        openLive();
        new File(Config.DOWNLOAD_VIDEO_PATH).mkdirs();
        File target = new File(Config.DOWNLOAD_VIDEO_PATH + "202401051530.avi");
        RtcData.SetFileDownload("202401051530");
        await(() -> target.exists());
        int mediaId = camera.webRtc.dataPoints().getJSONObject("file_download").getInt("mediaId");
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        camera.webRtc.sendFile(mediaId, content);
        AnyEventType done;
        do {
            done = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(done);
        } while (!(Config.EVENT_DEVICE_WEBRTC_F_DOWN_STATUS.equals(done.getCmd()) && done.getMsg_id() == 0));
        assertEquals("202401051530", done.getObj());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
