/*
 * Runnable that hands the device id to resumeTask on the device's cached session, skipping the
 * call when deviceCaches holds no session for that id.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StreamStopTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public StreamStopTask(SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        session.resumeTask(this.deviceId);
    }
}
