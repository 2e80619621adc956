/*
 * Drives SyrerixSdkModule through UniHost with text calls, the way a page would, against a
 * CameraStandIn camera listening on a local port. Each test checks what comes back either in the
 * host's printed lines or in the requests the camera recorded. setUp starts the camera and builds
 * the host. connect then registers the device, binds its message callback and opens the
 * connection, in that order. tearDown closes and unregisters before it destroys the host and stops
 * the camera. Tests that need a session call connect first; the discovery, broadcast and refusal
 * tests do not.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

/** SyrerixSdkModule's jobs against the stand-in camera, called as the host calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixSdkModuleTest {
    /**
     * Prefix for calls to the plug-in registered as SyrerixSdkModule; calls to
     * NaxMediaRecordModule spell their name out in full.
     */
    private static final String M = "SyrerixSdkModule.";
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own camera and
     * its own list of recorded requests.
     */
    private final CameraStandIn camera = new CameraStandIn("cam01");
    private UniHost host;
    private int port;

    @Before
    public void setUp() throws Exception {
        // connect and startDiscovery pass on the port returned here, not the argument given to
        // start.
        port = camera.start(0);
        // A null attrs map means components are created with no tag attributes.
        host = new UniHost(Robolectric.buildActivity(Activity.class).setup().get(), null);
    }

    @After
    public void tearDown() throws Exception {
        // Close comes before unregister, the reverse of connect; these calls also run for tests
        // that never connected.
        host.call(M + "closeConnection cam01");
        host.call(M + "unregisterDevice cam01");
        host.destroy();
        camera.stop();
    }

    private void connect() throws Exception {
        // The refusal test shows that isApMode false with an empty deviceInfo, and a null
        // deviceInfo, are both refused, so these fields are required as given here.
        host.call(M + "registerDevice {\"devicesCode\":\"cam01\",\"isApMode\":true,\"deviceInfo\":{\"p2p\":0}}");
        host.call(M + "setDeviceMessageCallback {\"devId\":\"cam01\"}");
        host.call(M + "openConnection {\"devId\":\"cam01\",\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        // Polls for up to 30 s until the camera has recorded a request with code 4. Each turn,
        // waitFor(null, 20) runs the main looper for 20 ms so the module's main-thread work can
        // advance. On timeout this returns silently and the test's later assertions fail instead.
        long end = System.currentTimeMillis() + 30000;
        while (camera.requests.stream().noneMatch(r -> r.optInt("code") == 4) && System.currentTimeMillis() < end) {
            host.waitFor(null, 20);
        }
    }

    /**
     * Returns the first recorded request that has a devTarget and the given code. It tries up to
     * 1500 rounds of at least 20 ms each, about 30 s, then returns null, which makes
     * assertNotNull(setting(230)) fail.
     */
    private JSONObject setting(int code) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            for (JSONObject r : camera.requests) {
                if (r.has("devTarget") && r.optInt("code") == code) {
                    return r;
                }
            }
            host.waitFor(null, 20);
        }
        return null;
    }

    @Test
    public void discoveryByAddressAnswersTheCamerasInfo() throws Exception {
        // Discovery is aimed at the camera's own address and port, and the test expects a printed
        // line naming devId cam01.
        host.call(M + "startDiscovery {\"ip\":\"127.0.0.1\",\"port\":" + port + "}");
        assertNotNull(host.waitFor("\"devId\":\"cam01\"", 30000));
        host.call(M + "stopDiscovery");
        // The stop reply is matched as the exact text printed for the method's first callback, #0.
        assertNotNull(host.waitFor("stopDiscovery#0 {\"msg\":\"params invalid\",\"code\":-1}", 30000));
    }

    @Test
    public void broadcastListenerRegistersTwiceAndRestartsAfterUnregister() throws Exception {
        // Two registrations in a row; the loop below checks that events still arrive afterwards.
        host.call(M + "registerDeviceBroadcast");
        host.call(M + "registerDeviceBroadcast");
        // Up to 300 rounds: waitFor checks for an event for up to 100 ms before each broadcast,
        // and the loop stops as soon as one has been printed.
        for (int i = 0; i < 300 && host.waitFor("global DeviceBroadcastEvent", 100) == null; i++) {
            camera.broadcast(11400);
        }
        // A wait of 0 ms still idles and checks once, so this looks only at lines already printed;
        // here the event must be for cam01.
        assertNotNull(host.waitFor("global DeviceBroadcastEvent {\"devId\":\"cam01\"", 0));
        host.call(M + "unregisterDeviceBroadcast");
        // Clears the old lines so the second loop cannot be satisfied by events printed before
        // unregisterDeviceBroadcast.
        host.lines.clear();
        host.call(M + "registerDeviceBroadcast");
        for (int i = 0; i < 300 && host.waitFor("global DeviceBroadcastEvent", 100) == null; i++) {
            camera.broadcast(11400);
        }
        assertNotNull(host.waitFor("global DeviceBroadcastEvent", 0));
        host.call(M + "unregisterDeviceBroadcast");
    }

    @Test
    public void sessionStatusComesBackOnTheMessageChannel() throws Exception {
        connect();
        host.call(M + "getDeviceBattery {\"devId\":\"cam01\"}");
        // 87 is the battery level the camera reports.
        assertNotNull(host.waitFor("\"battery\":87", 30000));
        // Here the devId is passed as bare text, not JSON; UniHost hands unquoted text to a String
        // parameter unchanged.
        host.call(M + "getDeviceSdcardStatus cam01");
        // the camera's state of the handshake tells it too: its own answer is looked for
        String sdcard = host.waitFor("\"code\":218", 30000);
        assertTrue(sdcard, sdcard.contains("\"sdDevStatus\":1"));
        host.call(M + "getDeviceBps {\"devId\":\"cam01\"}");
        // The 0 ms wait means the bps reply must already be printed when the call returns.
        assertNotNull(host.waitFor("getDeviceBps#0 {\"bps\":", 0));
    }

    @Test
    public void settingsCommandsReachTheCamera() throws Exception {
        connect();
        host.call(M + "setDeviceLedEI {\"devId\":\"cam01\",\"val\":1}");
        // Each setting is checked on the request the camera received, not on a reply: code 220
        // carries ledEI, code 221 carries setApPwd.
        assertEquals(1, setting(220).getInt("ledEI"));
        host.call(M + "setDeviceApPwd {\"devId\":\"cam01\",\"pwd\":\"appass99\"}");
        assertEquals("appass99", setting(221).getString("setApPwd"));
        // The message is a JSON string inside JSON; the camera must receive the inner object with
        // code 230 and devTarget.
        host.call(M + "sendDeviceMessage {\"devId\":\"cam01\",\"message\":\"{\\\"code\\\":230,\\\"devTarget\\\":\\\"cam01\\\"}\"}");
        assertNotNull(setting(230));
    }

    @Test
    public void apPasswordLengthAndMissingParametersAreRefused() throws Exception {
        // No connect is needed: these calls are refused from their parameters alone. A 7-character
        // password gets code -2 with the length message.
        host.call(M + "setDeviceApPwd {\"devId\":\"cam01\",\"pwd\":\"1234567\"}");
        // A 37-character password is expected to get a reply with code -3.
        host.call(M + "setDeviceApPwd {\"devId\":\"cam01\",\"pwd\":\"" + "x".repeat(37) + "\"}");
        host.call(M + "registerDevice {\"devicesCode\":\"cam01\",\"isApMode\":false,\"deviceInfo\":{}}");
        host.call(M + "registerDevice {\"devicesCode\":\"cam01\",\"isApMode\":true,\"deviceInfo\":null}");
        host.call(M + "setDeviceMessageCallback {}");
        // lines.contains needs the whole line to match exactly, and there is no waiting because
        // refusals print during the call itself.
        assertTrue(host.lines.contains("callback SyrerixSdkModule.setDeviceApPwd#0 {\"msg\":\"password length less than 8\",\"code\":-2}"));
        assertNotNull(host.waitFor("\"code\":-3", 0));
        assertTrue(host.lines.contains("callback SyrerixSdkModule.registerDevice#0 {\"msg\":\"params invalid\",\"code\":-1}"));
        assertTrue(host.lines.contains("callback SyrerixSdkModule.registerDevice#0 {\"msg\":\"params deviceInfo null\",\"code\":-1}"));
        assertTrue(host.lines.contains("callback SyrerixSdkModule.setDeviceMessageCallback#0 {\"msg\":\"params invalid\",\"method\":-1}"));
    }

    @Test
    public void sdcardRecordingIsListedAndDownloaded() throws Exception {
        connect();
        // The media record module is bound to the same device before the listing and the download.
        host.call("NaxMediaRecordModule.setDeviceMessageCallback {\"devId\":\"cam01\"}");
        host.call(M + "getSdcardMediaDateList {\"devId\":\"cam01\"}");
        assertNotNull(host.waitFor("\"dates\":[20240501]", 30000));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The size of the camera's recording for 20240501 at 0930; it is passed as fileSize and is
        // also the final offset the test waits for.
        int size = camera.recordings.get(20240501).get("0930").length;
        // fileName is the date followed by the time: 20240501 + 0930 = 202405010930.
        host.call("NaxMediaRecordModule.openMediaFileHandler {\"devId\":\"cam01\",\"path\":\"" + dir + "\",\"fileName\":\"202405010930\",\"fileSize\":" + size + ",\"isApMode\":true}");
        host.call(M + "startSdcardMediaStream {\"devId\":\"cam01\",\"fileName\":\"202405010930\"}");
        // A progress offset equal to the size means the whole recording has arrived.
        assertNotNull(host.waitFor("\"offset\":" + size, 30000));
        host.call("NaxMediaRecordModule.closeMediaFileHandler {}");
        assertTrue(new File(dir, "202405010930.avi").length() >= size);
        // After the handler is closed, transcoding is expected to reply during the call with code
        // 0 and duration 2000. It must produce an mp4 and an 8-pixel-wide jpg, and remove the avi.
        host.call("NaxMediaRecordModule.transcodingMediaFile {\"path\":\"" + dir + "\",\"fileName\":\"202405010930\"}");
        String transcoded = host.waitFor("transcodingMediaFile#0", 0);
        assertTrue(transcoded.contains("\"code\":0") && transcoded.contains("\"duration\":2000"));
        assertTrue(new File(dir, "202405010930.mp4").length() > 0);
        assertEquals(8, BitmapFactory.decodeFile(new File(dir, "202405010930.jpg").getPath()).getWidth());
        assertFalse(new File(dir, "202405010930.avi").exists());
    }

    @Test
    public void sdcardAlbumIsListedPagedAndCleared() throws Exception {
        connect();
        host.call("NaxMediaRecordModule.setDeviceMessageCallback {\"devId\":\"cam01\"}");
        host.call(M + "getSdcardAlbumInfo {\"devId\":\"cam01\"}");
        // The album holds 3 pictures in all, and page 0 for 20240501 holds 2 of them.
        assertNotNull(host.waitFor("\"albumJpegNum\":3", 30000));
        host.call(M + "getSdcardAlbumPictures {\"devId\":\"cam01\",\"albumPageId\":0,\"date\":\"20240501\"}");
        assertTrue(host.waitFor("\"code\":417", 30000).contains("\"albumJpegNum\":2"));
        // Deletes picture 1 of page 0 and all of page 1. After the stop-show reply (code 419),
        // page 0 must list only IMG_0001.jpg and page 1 must be gone.
        host.call(M + "delSdcardAlbumSinglePicture {\"devId\":\"cam01\",\"pageId\":0,\"picId\":1}");
        host.call(M + "delSdcardAlbumPagePictures {\"devId\":\"cam01\",\"pageId\":1}");
        host.call(M + "setSdcardAlbumStopShow {\"devId\":\"cam01\"}");
        assertNotNull(host.waitFor("\"code\":419", 30000));
        assertEquals(java.util.List.of("IMG_0001.jpg"), camera.album.get(0));
        assertFalse(camera.album.containsKey(1));
    }
}
