/*
 * Runnable that passes the device id to startTask on that device's cached session, returning
 * without effect when deviceCaches has no entry for the id.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StreamResetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public StreamResetTask(SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        session.startTask(this.deviceId);
    }
}
