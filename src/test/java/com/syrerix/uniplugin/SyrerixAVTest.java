/*
 * Checks the plug-in's video, audio and media components through UniHost against a CameraStandIn.
 * Each test opens a page whose config holds one component with its attributes. open registers
 * cam01 through SyrerixSdkModule with p2p 0, opens the connection to the camera's port and waits
 * for the camera to receive a code 4 request; tearDown closes and unregisters the device. Results
 * are read from global events and callback lines on the host, from the camera's recorded requests
 * and talkback, and from files written under the activity's files dir.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.syrerix.MediaTestData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import standin.CameraStandIn;

/** The plug-in's live A/V modules and components on the rtc engine, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixAVTest {
    private static final String SDK = "SyrerixSdkModule.";
    /**
     * A component attribute named params whose value is itself a JSON string naming cam01, hence
     * the double escaping.
     */
    private static final String CAM01 = "\"params\":\"{\\\"devicesCode\\\":\\\"cam01\\\"}\"";
    private final CameraStandIn camera = new CameraStandIn("cam01");
    private Activity activity;
    private UniHost host;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = camera.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A page with the component's tag (its attributes) opens the camera's session. */
    private void open(String component, String tag) throws Exception {
        // The page config maps the component's name to an object holding the given attributes.
        host = new UniHost(activity, JSON.parseObject("{\"" + component + "\":{" + tag + "}}"));
        host.call(SDK + "registerDevice {\"devicesCode\":\"cam01\",\"isApMode\":true,\"deviceInfo\":{\"p2p\":0}}");
        host.call(SDK + "openConnection {\"devId\":\"cam01\",\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        // Waits up to 30 s in 20 ms steps for the camera's code 4 request, and does not fail by
        // itself if the request never comes.
        long end = System.currentTimeMillis() + 30000;
        while (camera.requests.stream().noneMatch(r -> r.optInt("code") == 4) && System.currentTimeMillis() < end) {
            host.waitFor(null, 20);
        }
    }

    @After
    public void tearDown() throws Exception {
        // host is set only by open, so every test must call open before tearDown runs.
        host.call(SDK + "closeConnection cam01");
        host.call(SDK + "unregisterDevice cam01");
        host.destroy();
        camera.stop();
    }

    @Test
    public void videoComponentGetsTheCamerasFrames() throws Exception {
        open("SyrerixVideoComponent", CAM01);
        // The display is bound to cam01 before the stream mode is set.
        host.call("SyrerixVideoComponent.setDisplay {\"devId\":\"cam01\"}");
        host.call(SDK + "setLiveStreamMode {\"devId\":\"cam01\",\"mode\":2}");
        assertNotNull(host.waitFor("global onVideoFrame {\"devId\":\"cam01\"", 30000));
    }

    @Test
    public void naxVideoComponentShowsTurnsAndRecordsTheLiveStream() throws Exception {
        open("NaxVideoComponent", CAM01);
        // The component's view is taken from the host's plugins map so its rotation can be
        // watched.
        GLSurfaceView view = ((NaxVideoComponent) host.plugins.get("NaxVideoComponent")).getHostView();
        host.call("NaxVideoComponent.openVideoDecoder {}");
        host.call("NaxVideoComponent.setDisplay {\"devId\":\"cam01\"}");
        host.call("NaxVideoComponent.setGSensorListen {\"devId\":\"cam01\"}");
        File dir = activity.getFilesDir();
        // The recorder gets 8 by 8 video at 10 fps and mono 16-bit audio at 8000 Hz, and writes
        // into the activity's files dir.
        host.call("NaxVideoComponent.openRecordHandle {\"devId\":\"cam01\",\"path\":\"" + dir + "\",\"audioChannel\":1,"
                + "\"audioSampleRate\":8000,\"audioBits\":16,\"videoWidth\":8,\"videoHeight\":8,\"videoFps\":10}");
        host.call(SDK + "setLiveStreamMode {\"devId\":\"cam01\",\"mode\":3}");
        assertNotNull(host.waitFor("global onVideoFrame {\"devId\":\"cam01\"", 30000));
        // Waits up to 1500 rounds of 20 ms for the view's rotation to leave 0 after G-sensor
        // listening was turned on.
        for (int i = 0; i < 1500 && view.getRotation() == 0; i++) {
            host.waitFor(null, 20);
        }
        assertTrue(view.getRotation() != 0);
        host.call("NaxVideoComponent.closeRecordHandle");
        String closed = host.waitFor("closeRecordHandle#0", 0);
        // Base64 JPEG data starts with "/9j/", so the close callback is expected to carry a JPEG
        // thumbnail and name the file's extension.
        assertTrue(closed.contains("\"thumbnail\":\"/9j/") && closed.contains("\"fileExtension\":\".mp4\""));
        // The first .mp4 found in the files dir must be non-empty after closing.
        assertTrue(dir.listFiles((d, name) -> name.endsWith(".mp4"))[0].length() > 0);
    }

    @Test
    public void rotatingComponentGetsTheFramesAndSendsItsScreenshotToThePage() throws Exception {
        // The tag also declares the @onScreenShot attribute, alongside the device params.
        open("NaxRotateVideoComponent", CAM01 + ",\"@onScreenShot\":\"\"");
        host.call("NaxRotateVideoComponent.openVideoDecoder {}");
        host.call("NaxRotateVideoComponent.setDisplay {\"devId\":\"cam01\"}");
        host.call(SDK + "setLiveStreamMode {\"devId\":\"cam01\",\"mode\":2}");
        assertNotNull(host.waitFor("global onVideoFrame {\"devId\":\"cam01\"", 30000));
        host.call("NaxRotateVideoComponent.takeVideoScreenShot");
        // The screenshot arrives as an event whose "data" is base64 JPEG.
        assertTrue(host.waitFor("event NaxRotateVideoComponent.onScreenShot", 0).contains("\"data\":\"/9j/"));
    }

    @Test
    public void audioModuleSendsThePhonesVoiceToTheCamera() throws Exception {
        open("NaxAudioModule", "");
        // Granted after the page opens but before the module opens the microphone.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.call("NaxAudioModule.open {\"devId\":\"cam01\",\"audioRecordType\":1002,\"audioRecordSampleRate\":8000,"
                + "\"audioRecordChannel\":1,\"audioRecordBits\":16,\"audioRecordEnable\":true}");
        MediaTestData.waitForPlayerTasks(); // the player opens its graph on its own thread
        host.call("NaxAudioModule.startRecord {\"devId\":\"cam01\",\"audioRecordEnable\":true}");
        // Waits up to 1500 rounds of 20 ms for talkback to reach the camera.
        for (int i = 0; i < 1500 && camera.talkback.size() == 0; i++) {
            host.waitFor(null, 20);
        }
        host.call("NaxAudioModule.stopRecord");
        host.call("NaxAudioModule.close");
        assertTrue(camera.talkback.size() > 0);
    }

    @Test
    public void mediaComponentPlaysAnSdRecordingWithProgress() throws Exception {
        open("NaxMediaComponent", "");
        // Reset for AP mode before the device's messages are routed to the component.
        host.call("NaxMediaComponent.reset {\"isApMode\":true}");
        host.call("NaxMediaComponent.setDeviceMessageCallback {\"devId\":\"cam01\"}");
        host.call(SDK + "startSdcardMediaStream {\"devId\":\"cam01\",\"fileName\":\"202405010930\"}");
        assertNotNull(host.waitFor("global onPlayerPrepared", 30000));
        // The info event read right after prepare must contain 701.
        assertTrue(host.waitFor("global onPlayerInfo", 0).contains("701"));
        // Advances the main looper by one second so the page's progress tick can post a seek
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page's progress tick
        // The seek event is expected to report a duration of 2000.
        assertNotNull(host.waitFor("global onPlayerSeek {\"duration\":2000", 0));
        host.call("NaxMediaComponent.releasePlayer");
    }
}
