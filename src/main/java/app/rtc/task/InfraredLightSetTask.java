/*
 * Logs a fixed message and forwards state with deviceId to resetIntText on the LiveSession held in
 * the engine's deviceCaches for that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class InfraredLightSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int state;

    public InfraredLightSetTask(int state, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.state = state;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备视频红外灯状态");
        // With no cached session the message is still logged, but no call is made.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.resetIntText(this.state, this.deviceId);
        }
    }
}
