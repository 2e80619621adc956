package com.syrerix.uniplugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.syrerix.audio.SyrerixAudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

/** The plug-in's legacy A/V path on the rtc engine, against the stand-in camera: video component and intercom. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixAVTest {
    private static final String SDK = "SyrerixSdkModule.";
    private final CameraStandIn camera = new CameraStandIn("cam01");
    private Activity activity;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        int port = camera.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(activity, com.alibaba.fastjson.JSON.parseObject(
                "{\"SyrerixVideoComponent\":{\"params\":\"{\\\"devicesCode\\\":\\\"cam01\\\"}\"}}"));
        host.call(SDK + "registerDevice {\"devicesCode\":\"cam01\",\"isApMode\":true,\"deviceInfo\":{\"p2p\":0}}");
        host.call(SDK + "openConnection {\"devId\":\"cam01\",\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        long end = System.currentTimeMillis() + 5000;
        while (camera.requests.stream().noneMatch(r -> r.optInt("code") == 4) && System.currentTimeMillis() < end) {
            host.waitFor(null, 20);
        }
    }

    @After
    public void tearDown() throws Exception {
        host.call(SDK + "closeConnection cam01");
        host.call(SDK + "unregisterDevice cam01");
        host.destroy();
        camera.stop();
    }

    @Test
    public void videoComponentGetsTheCamerasFrames() throws Exception {
        host.call("SyrerixVideoComponent.setDisplay {\"devId\":\"cam01\"}");
        host.call(SDK + "setLiveStreamMode {\"devId\":\"cam01\",\"mode\":2}");
        assertNotNull(host.waitFor("global onVideoFrame {\"devId\":\"cam01\"", 5000));
    }

    @Test
    public void intercomSendsThePhonesVoiceToTheCamera() throws Exception {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SyrerixAudioManager audio = SyrerixAudioManager.instance();
        audio.openAudioGraph(activity, "cam01", params());
        audio.startRecord();
        long end = System.currentTimeMillis() + 5000;
        while (camera.talkback.size() == 0 && System.currentTimeMillis() < end) {
            host.waitFor(null, 20);
        }
        audio.stopRecord();
        audio.closeAudioGraph();
        assertTrue(camera.talkback.size() > 0);
    }

    private static SyrerixAudioManager.NaxAudioParams params() {
        SyrerixAudioManager.NaxAudioParams p = new SyrerixAudioManager.NaxAudioParams();
        p.audioRecordType = p.audioPlayType = 1002;
        p.audioRecordChannel = p.audioPlayChannel = 1;
        p.audioRecordBits = p.audioPlayBits = 16;
        p.audioRecordSampleRate = p.audioPlaySampleRate = 8000;
        p.audioPlayEnable = p.audioRecordEnable = true;
        return p;
    }
}
