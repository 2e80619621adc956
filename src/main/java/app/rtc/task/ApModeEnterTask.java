/*
 * Logs a fixed message, then looks up the LiveSession that the engine's deviceCaches map holds for
 * deviceId and calls controlTask on it with that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class ApModeEnterTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public ApModeEnterTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备进入AP模式");
        // An id with no cached session is skipped without error.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.controlTask(this.deviceId);
        }
    }
}
