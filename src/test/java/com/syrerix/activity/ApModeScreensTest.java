package com.syrerix.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.syrerix.rtc.SyrerixRtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

/** The AP-mode screens against the stand-in camera at the AP gateway setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApModeScreensTest {
    private final CameraStandIn camera = new CameraStandIn("5E0001");
    private String host;
    private int port;

    @Before
    public void setUp() throws Exception {
        host = SyrerixRtcEngine.apGatewayHost;
        port = SyrerixRtcEngine.apGatewayPort;
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        SyrerixRtcEngine.apGatewayHost = host;
        SyrerixRtcEngine.apGatewayPort = port;
    }

    @Test
    public void rotatingCameraLiveViewOpensTheStream() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApRotateDeviceActivity.class)
                .putExtra("data", "{\"devId\":\"5E0001\",\"devName\":\"Ear cam\",\"devModel\":\"S8\",\"battery\":\"85\"}");
        Robolectric.buildActivity(ApRotateDeviceActivity.class, intent).setup();
        ScanScreensTest.waitUntil(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
        assertTrue(camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
    }
}
