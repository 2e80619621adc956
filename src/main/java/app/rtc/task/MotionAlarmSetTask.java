/*
 * Logs a fixed message, then calls setIntKey with enabled and deviceId on the LiveSession cached
 * for that id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class MotionAlarmSetTask implements Runnable {
    public final String deviceId;
    /**
     * Held as an int rather than a boolean; any value is forwarded unchecked.
     */
    public final int enabled;
    public final SyrerixRtcEngine engine;

    public MotionAlarmSetTask(int enabled, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备移动侦测警报");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.setIntKey(this.enabled, this.deviceId);
        }
    }
}
