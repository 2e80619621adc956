/*
 * Drives SyrerixRtcEngine and its per-device clients directly under Robolectric. It checks which
 * registrations create a session in deviceCaches, that a timing report is stored, and how the
 * endoscope flip changes the angle passed to a G-sensor listener. Session creation and removal are
 * awaited by polling the cache rather than asserted at once.
 */
package com.syrerix.rtc;

import static com.syrerix.rtc.CameraRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.p2p.ApClient2;
import app.p2p.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionRulesTest {
    @Test
    public void onlyP2pModeZeroMakesASessionAndASessionBlocksRebinding() throws Exception {
        SyrerixRtcEngine engine = new SyrerixRtcEngine();
        // With "p2p" at 1, dev1 is expected to get no session, so its byte rate reads 0 below.
        engine.registerDevice(Map.of("p2p", 1), "a", "b", "dev1", "c", true, "127.0.0.1");
        // A blank id is unregistered, and dev2's registration after it is still expected to go
        // through.
        engine.unregisterDevice(" ");
        engine.registerDevice(Map.of("p2p", 0), "a", "b", "dev2", "c", true, "127.0.0.1");
        await(() -> engine.deviceCaches.containsKey("dev2"));
        assertEquals(0, engine.getDeviceBytesPerSecond("dev1"));
        assertTrue(engine.deviceCaches.get("dev2") instanceof ApClient2);

        // dev1 is registered first with the flag false and then with it true. dev2 shows that true
        // yields an ApClient2, so finding a P2pLiveClient for dev1 means the second call did not
        // replace the first session.
        engine.registerDevice(Map.of("p2p", 0), "a", "b", "dev1", "c", false, "127.0.0.1");
        engine.registerDevice(Map.of("p2p", 0), "a", "b", "dev1", "c", true, "127.0.0.1");
        engine.unregisterDevice("dev2");
        // This is the only wait before dev1 is checked, so both dev1 registrations are expected to
        // be handled by the time dev2 is gone.
        await(() -> !engine.deviceCaches.containsKey("dev2"));
        assertTrue(engine.deviceCaches.get("dev1") instanceof app.p2p.P2pLiveClient);
    }

    @Test
    public void timingReportWithAMillisecondTimestampIsKept() {
        app.p2p.P2pLiveClient session = new app.p2p.P2pLiveClient("dev4", "b", "c");
        Packet report = new Packet();
        // The timestamp is the current time in milliseconds, the unit the test name says is kept.
        report.payload = ("{\"code\":55,\"timerStamp\":" + System.currentTimeMillis() + "}").getBytes();
        app.p2p.P2pLiveClient.dispatchPacket(session, report);
        assertEquals(1, session.timerStamps.size());
    }

    @Test
    public void endoscopeFlipMirrorsTheSensorAngle() throws Exception {
        SyrerixRtcEngine engine = new SyrerixRtcEngine();
        List<Double> angles = new ArrayList<>();
        engine.registerDevice(Map.of("p2p", 0), "a", "b", "dev3", "c", true, "127.0.0.1");
        engine.setGSensorListener("dev3", (x, y, z, angle) -> angles.add(angle));
        // The listener is attached to the session asynchronously, so packets are only fed once the
        // client exists and holds it.
        await(() -> engine.deviceCaches.get("dev3") != null && engine.deviceCaches.get("dev3").sensorListener != null);
        ApClient2 session = (ApClient2) engine.deviceCaches.get("dev3");

        Packet reading = new Packet();
        reading.cmd = 10;
        // Three little-endian 16-bit values, 0, 0 and 100, in six bytes.
        reading.payload = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) 0).putShort((short) 100).array();
        ApClient2.handlePacket(session, reading);
        // Flip value 0 turns mirroring on and 4 turns it off. Each await makes sure the change
        // landed before the same reading is replayed.
        engine.setDeviceEndoscopeFlip(0, "dev3");
        await(() -> session.isMirror);
        ApClient2.handlePacket(session, reading);
        engine.setDeviceEndoscopeFlip(4, "dev3");
        await(() -> !session.isMirror);
        ApClient2.handlePacket(session, reading);
        // The same reading gives -180 unmirrored and 180 mirrored, in the order the three packets
        // were handled.
        assertEquals(List.of(-180.0, 180.0, -180.0), angles);
    }
}
