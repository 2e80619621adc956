/*
 * Passes its int value and deviceId to emitIntText on the LiveSession the engine's deviceCaches
 * holds for that id; when the id is absent, run returns without acting.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceIntParamSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int value;

    public DeviceIntParamSetTask(int value, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            // The value goes first and the id second.
            session.emitIntText(this.value, this.deviceId);
        }
    }
}
