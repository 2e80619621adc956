/*
 * Holds a deviceId and a String value; run hands both to setStringPair on the LiveSession cached
 * for the id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceParamSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final String value;

    public DeviceParamSetTask(SyrerixRtcEngine engine, String deviceId, String value) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            // The id is first and the value second; both are Strings, so a swap would still
            // compile.
            session.setStringPair(this.deviceId, this.value);
        }
    }
}
