/*
 * For a deviceId present in the engine's deviceCaches, calls sendText on the cached LiveSession,
 * passing the id as its only argument.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceDisconnectTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public DeviceDisconnectTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            // The assert is checked only when assertions are enabled with -ea.
            assert session != null;
            session.sendText(this.deviceId);
        }
    }
}
