/*
 * Finds the LiveSession cached in the engine's deviceCaches under deviceId and calls emitTask with
 * that id, logging nothing.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceCommandTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public DeviceCommandTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        // A missing id does nothing, and the task reports no failure.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.emitTask(this.deviceId);
        }
    }
}
