/*
 * Carries an int value and a deviceId; run forwards both to seekIntText on the LiveSession cached
 * for that id in the engine's deviceCaches, and skips unknown ids.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceIntCommandTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int value;

    /**
     * Callers pass value first, then engine, then deviceId.
     */
    public DeviceIntCommandTask(int value, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.seekIntText(this.value, this.deviceId);
        }
    }
}
