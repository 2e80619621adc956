package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryTest {
    @Test
    public void findsTheCameraByAddressAndClosesTheLink() throws Exception {
        CameraStandIn camera = new CameraStandIn("cam07");
        int port = camera.start(0);
        SyrerixRtcEngine engine = new SyrerixRtcEngine();
        AtomicReference<String> found = new AtomicReference<>();
        engine.connectDirect("127.0.0.1", port, SyrerixRtcEngine.P2P_TYPE_UDP, new SyrerixRtcEngine.DirectConnectCallback() {
            // An error ends the wait too, and "error N" then fails the JSON parse below instead of
            // timing out.
            @Override public void onError(int code) { found.set("error " + code); }
            @Override public void onSuccess(String json) { found.set(json); }
        });
        await(() -> found.get() != null);
        JSONObject device = new JSONObject(found.get());
        assertEquals("cam07", device.getString("devId"));
        assertEquals(0, device.getInt("p2p"));

        engine.disconnectDirect();
        // The channel is cleared asynchronously, so it is polled until null.
        await(() -> engine.directConnection.channel == null);
        camera.stop();
    }
}
