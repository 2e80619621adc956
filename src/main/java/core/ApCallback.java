/*
 * Calls setKey with the device id on the session registered for deviceId in the engine's
 * deviceCaches; it does nothing when no session is registered for that id.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ApCallback implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;

    public ApCallback(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        session.setKey(deviceId);
    }
}
