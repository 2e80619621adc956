/*
 * Logs a fixed message, then passes state and deviceId to pauseIntText on the LiveSession cached
 * under that id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class DeviceStatusLightTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int state;

    public DeviceStatusLightTask(int state, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.state = state;
    }

    @Override
    public final void run() {
        // This is logged before the lookup, so it appears even when no session is cached.
        SdkLog.log("请求设置设备状态灯状态");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.pauseIntText(this.state, this.deviceId);
        }
    }
}
