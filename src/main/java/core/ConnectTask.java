/*
 * Hands host, port and factor to the session registered for deviceId through setFloatParam, and
 * does nothing when deviceCaches has no session for that id. The session must be registered before
 * this task runs, since the task creates none.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ConnectTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String host;
    public final int port;
    public final String deviceId;
    public final float factor;

    public ConnectTask(SyrerixRtcEngine engine, String host, int port, String deviceId, int p2pType, float factor) {
        this.engine = engine;
        this.host = host;
        this.port = port;
        this.deviceId = deviceId;
        this.factor = factor;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        // Opens the session's link to host:port (the camera in AP mode, the P2P server otherwise).
        session.setFloatParam(host, port, factor);
    }
}
