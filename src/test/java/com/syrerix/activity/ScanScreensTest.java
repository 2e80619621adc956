/*
 * Drives the app's QR scanning screens under Robolectric. Each test renders a QR code to a PNG
 * with ZXing and points the system property ProcessCameraProvider.IMAGE_PROPERTY at that file. It
 * then starts a scanner activity and polls the main looper until the activity finishes, before
 * checking the text returned or what the backend recorded. The property has to be set before the
 * scanner's camera is bound, or bound again, and tearDown clears it so that one test's image
 * cannot reach the next. The home-screen test also runs a ScreenRig: its backend issues the share
 * code, and its device table shows the binding that the scan result leads to.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.syrerix.v720.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The QR scanners, each reading a code that the stand-in camera sees. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanScreensTest {

    /**
     * Runs after every test, whether it passes or fails; without it, one test's image path would
     * stay in the JVM's system properties for the tests that follow.
     */
    @After
    public void tearDown() {
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY);
    }

    /**
     * Encodes the text as a 300x300 QR matrix and paints it into an RGB image pixel by pixel: a
     * set module becomes black (0) and an unset one white (0xffffff). The PNG goes to a temp file
     * that is deleted when the JVM exits, and its path is what the tests hand to the camera
     * property.
     */
    static File qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Polls at most 300 times, idling the main looper and then sleeping 100 ms each round, so it
     * gives up after about 30 s without failing; the caller's next assertion then reports the
     * miss. The condition is checked before each idle, so a condition that is already true returns
     * at once.
     */
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void aSharedDevicesCodeScannedFromTheHomeScreenAddsTheDevice() throws Exception {
        // The rig registers user 1301, stores that user's token in the app and binds device 5c0001
        // to it, sending an empty JSON state remark.
        ScreenRig rig = new ScreenRig("5c0001", "{}");
        try {
            // a friend's camera, and the share code that the friend's phone shows
            rig.post("app/api/ApiAppUser/register?phone=1302&pwd=123456&app=v720");
            // Binds 5c0002 to a second user, 1302, using the id the backend assigned at
            // registration; 1301 does not own this device yet, and the scan has to change that.
            rig.post("dev/bind?devicesCode=5c0002&devicesType=monitor2&devicesName=Gate&userId=" + rig.backend.users.get("1302").get("userId"));
            // Asks the backend for the share code of 5c0002 with 1302's token; the string in the
            // JSON data field is what the QR image carries.
            Request share = new Request.Builder().url(rig.backend.url() + "/app/api/ApiSysDevices/getShareCode?devicesId=5c0002")
                    .header("Authorization", (String) rig.backend.users.get("1302").get("token")).post(RequestBody.create(new byte[0])).build();
            String code;
            try (Response answer = new OkHttpClient().newCall(share).execute()) {
                code = new JSONObject(answer.body().string()).getString("data");
            }
            // Set before the scanner opens, so the first frames it analyses already hold the code.
            System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, qrImage(code).getPath());
            // Granted up front so the scanner can open the camera without asking for the
            // permission.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

            // the home screen's menu, then "scan QR code"
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            home.findViewById(R.id.menu_option).performClick();
            // The menu is a popup window, so its scan row is found through the latest popup the
            // application shadow recorded.
            shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_scan_qr_code).performClick();
            Intent opened = StandIns.started(home, ScanActivity.class);
            // The scanner is built from the very intent home started, so the result handed back
            // below matches the request home made.
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, opened).setup().get();
            waitUntil(scan::isFinishing);
            // Delivers the scanner's result code and intent to home as an activity result; the
            // wait below shows that home then passes the code on to the backend.
            shadowOf(home).receiveResult(opened, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            String userId = (String) rig.backend.users.get("1301").get("userId");
            // Waits until the owners list of 5c0002 holds 1301's id; rig.await returns on the
            // first non-null value, hence true or null.
            rig.await(() -> ((List<?>) rig.backend.devices.get("5c0002").get("owners")).contains(userId) ? true : null);
        } finally {
            // Stops the socket, camera and backend and clears the server property even when the
            // test fails.
            rig.stop();
        }
    }

    @Test
    public void theScannerReadsAgainAfterAnotherScreenCoveredIt() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup creates, starts and resumes the page, so its camera is bound while no image is
        // set.
        ActivityController<ScanActivity> page = Robolectric.buildActivity(ScanActivity.class).setup();
        // Runs the queued main-thread work so that the first camera start has settled before the
        // page is paused.
        shadowOf(Looper.getMainLooper()).idle();
        // the album covers the page, and the code is in front of the camera when the page is back
        page.pause().stop();
        // Set only while the page is stopped, so the code can only be read by the camera started
        // again on resume.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, qrImage("share:5c5678").getPath());
        page.start().resume();
        waitUntil(page.get()::isFinishing);
        // result_data is the extra under which the scanner returns the decoded text.
        assertEquals("share:5c5678", shadowOf(page.get()).getResultIntent().getStringExtra("result_data"));
    }

    @Test
    public void customCaptureReturnsTheCodeItsCameraSees() throws Exception {
        // Set before setup so the capture screen's camera sees the code from its first frame.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, qrImage("share:5c5678").getPath());
        CustomCaptureActivity activity = Robolectric.buildActivity(CustomCaptureActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        // The capture screen has to finish with RESULT_OK and the text under result_data.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("share:5c5678", shadowOf(activity).getResultIntent().getStringExtra("result_data"));
    }
}
