/*
 * Sends code 229 for the device through the registered session's deliverIntText, and does nothing
 * when deviceCaches has no session for deviceId.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ReqSdpTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;

    public ReqSdpTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        // Code 229 asks the device for its WebRTC offer.
        session.deliverIntText(229, deviceId);
    }
}
