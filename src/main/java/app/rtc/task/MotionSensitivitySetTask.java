/*
 * Logs a fixed message and forwards sensitivity with deviceId to notifyIntText on the LiveSession
 * that the engine's deviceCaches holds for that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class MotionSensitivitySetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    /**
     * No range check is made here; whatever int the caller supplies reaches the session.
     */
    public final int sensitivity;

    public MotionSensitivitySetTask(int sensitivity, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.sensitivity = sensitivity;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备移动侦测警报灵敏度");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.notifyIntText(this.sensitivity, this.deviceId);
        }
    }
}
