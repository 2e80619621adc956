/*
 * When deviceId has an entry in the engine's deviceCaches, calls stopStream on that LiveSession;
 * the id itself is not passed on.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceOpenTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public DeviceOpenTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        // An unknown id leaves everything untouched.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.stopStream();
        }
    }
}
