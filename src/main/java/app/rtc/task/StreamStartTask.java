/*
 * Runnable that calls notifyTask with the device id on that device's cached session; an unbound
 * device id makes the run do nothing.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StreamStartTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public StreamStartTask(SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        SyrerixRtcEngine engine = rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        // Checked only when assertions are enabled.
        assert session != null;
        session.notifyTask(this.deviceId);
    }
}
