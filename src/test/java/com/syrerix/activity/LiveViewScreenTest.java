/*
 * Drives UdpDeviceActivity, the live view, through ScreenRig: each test opens the screen with
 * rig.openLive(), acts on its views, then waits with rig.await until the screen or rig.camera
 * shows the effect. Setup builds a rig for device 5b0007 and grants RECORD_AUDIO. Teardown runs
 * the activity controller through pause, stop and destroy before stopping the rig. The checks
 * cover the picture appearing, recovery after the camera's connections are reset, hold-to-talk
 * audio reaching the camera, the full-screen direction pad, and the screenshot and recording
 * files.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrerix.common.config.Config;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/** The live view of a bound camera, opened from the home screen's device list, against the backend and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewScreenTest {
    private ScreenRig rig;
    /**
     * Kept so that teardown can end the activity; it stays null in a test that never opens the
     * screen, and the null check in stop() allows for that.
     */
    private ActivityController<UdpDeviceActivity> live;

    @Before
    public void start() throws Exception {
        rig = new ScreenRig("5b0007", "{}");
        // Granted before any screen opens, so hold-to-talk can record audio.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stop() throws Exception {
        // Ends the activity before rig.stop(), which reverses the order of setup.
        if (live != null) live.pause().stop().destroy();
        rig.stop();
    }

    private UdpDeviceActivity openLive() throws Exception {
        live = rig.openLive();
        return live.get();
    }

    @Test
    public void theCamerasPictureShows() throws Exception {
        UdpDeviceActivity screen = openLive();
        // A condition gives null while unmet and true once met, which is the form rig.await waits
        // on. A hidden loader alone could also mean an error, so the error view is checked as
        // well.
        rig.await(() -> screen.findViewById(R.id.ll_play_load).getVisibility() == View.GONE ? true : null);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_play_error).getVisibility());
    }

    @Test
    public void aBrokenLinkIsReconnectedAndThePictureComesBack() throws Exception {
        UdpDeviceActivity screen = openLive();
        // the link to the P2P server is reset, as a dropped network does
        @SuppressWarnings("unchecked")
        java.util.List<java.net.Socket> links = (java.util.List<java.net.Socket>) field(rig.camera, "links");
        for (java.net.Socket link : links) {
            // A zero linger makes close() reset the connection instead of ending it in order, so
            // the app sees an abrupt drop.
            link.setSoLinger(true, 0);
            link.close();
        }
        // Codes 100 and 3 must each reach the camera a second time, once for the first link and
        // once after reconnecting.
        rig.await(() -> rig.camera.requests.stream().filter(r -> r.optInt("code") == 100).count() == 2 ? true : null);
        rig.await(() -> rig.camera.requests.stream().filter(r -> r.optInt("code") == 3).count() == 2 ? true : null);
        rig.await(() -> screen.findViewById(R.id.ll_play_load).getVisibility() == View.GONE ? true : null);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_play_error).getVisibility());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so "links" must be declared on
        // rig.camera's own class and not inherited.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void holdToTalkReachesTheCamera() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // a microphone gives 8000 16-bit samples a second
                try {
                    // 8000 samples of 2 bytes each make 16 bytes per millisecond, so a 640-byte
                    // read blocks for 40 ms. This paces reads like a real microphone.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i++) {
                    // The byte at index i is i * 7 cut to 8 bits, a changing pattern rather than
                    // silence.
                    audioData[i] = (byte) (i * 7);
                }
                return sizeInBytes;
            }
        });
        UdpDeviceActivity screen = openLive();
        // The mic icon reveals the hold-to-talk button that is pressed below.
        rig.tap(screen, R.id.iv_mic);
        View talk = screen.findViewById(R.id.iv_start_mic);
        long t = SystemClock.uptimeMillis();
        // The press stays down until rig.camera.talkback holds at least 640 entries; the release
        // 1000 ms after the press ends talking.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rig.await(() -> rig.camera.talkback.size() >= 640 ? true : null);
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        // Clears the source so the default audio input returns for other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theFullScreenPadTurnsTheCameraTheWayItIsPressed() throws Exception {
        // a camera with a motor
        rig.camera.settings.put("motorStatus", 0);
        UdpDeviceActivity screen = openLive();
        // The fullscreen button is tapped only once rl_central is visible.
        rig.await(() -> screen.findViewById(R.id.rl_central).getVisibility() == View.VISIBLE ? true : null);
        rig.tap(screen, R.id.iv_ic_fullscreen);
        View pad = screen.findViewById(R.id.rl_ptz_bar);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // Without a layout the pad has no size. A 300 px square puts its centre at (150,150), so
        // the press at (140,100) lies 50 px above centre and 10 px to its left, in the upper
        // sector.
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 300);
        // a press in the pad's upper sector, not on the up button itself
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 100, 0));
        // Passes once any code-212 request carrying motorState 3 has reached the camera.
        rig.await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 212 && r.optInt("motorState") == 3) ? true : null);
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 140, 100, 0));
    }

    @Test
    public void aScreenshotIsSavedToTheAlbum() throws Exception {
        UdpDeviceActivity screen = openLive();
        rig.tap(screen, R.id.iv_ic_camera);
        // The folder is read right after the tap without waiting, so the screenshot file must
        // already exist when tap returns; exactly one .jpg is expected.
        File[] shots = new File(Config.CACHE_IMG_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
    }

    @Test
    public void aRecordingIsSavedToTheAlbum() throws Exception {
        UdpDeviceActivity screen = openLive();
        rig.tap(screen, R.id.iv_ic_video);
        // a recording runs 7 s at least
        TextView time = screen.findViewById(R.id.tv_video_recode);
        // StandIns.await takes a plain boolean, unlike rig.await. The second tap below stops the
        // recording.
        StandIns.await(() -> "00:07".contentEquals(time.getText()));
        rig.tap(screen, R.id.iv_ic_video);
        // Exactly one non-empty .mp4 must then be in Config.VideoSavePath.
        File[] videos = new File(Config.VideoSavePath).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }
}
