/*
 * Calls deliverTask with deviceId on the LiveSession cached for that id in the engine's
 * deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceSyncTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public DeviceSyncTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        // containsKey followed by get does two lookups; an absent id makes run a no-op.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.deliverTask(this.deviceId);
        }
    }
}
