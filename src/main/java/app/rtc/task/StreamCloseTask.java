/*
 * Runnable that calls pauseStream on the cached session of one device when run, doing nothing if
 * the device id has no entry in the engine's deviceCaches.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StreamCloseTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public StreamCloseTask(SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        session.pauseStream();
    }
}
