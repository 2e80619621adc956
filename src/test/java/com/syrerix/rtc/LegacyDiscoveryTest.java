package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syrerix.net.SyrerixClientDirect;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegacyDiscoveryTest {
    @Test
    public void thePluginsDirectClientFindsTheCamera() throws Exception {
        CameraStandIn camera = new CameraStandIn("cam11");
        int port = camera.start(0);
        SyrerixClientDirect client = new SyrerixClientDirect();
        AtomicReference<String> found = new AtomicReference<>();
        client.startConnect("127.0.0.1", port, 0, new SyrerixRtcEngine.DirectConnectCallback() {
            @Override public void onError(int code) { found.set("error " + code); }
            @Override public void onSuccess(String json) { found.set(json); }
        });
        await(() -> found.get() != null);
        assertEquals("cam11", new JSONObject(found.get()).getString("devId"));
        client.disconnect();
        camera.stop();
    }
}
