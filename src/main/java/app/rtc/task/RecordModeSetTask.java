/*
 * Logs a fixed message, then passes mode and deviceId to reportIntText on the LiveSession cached
 * for that id; an unknown id produces only the log line.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class RecordModeSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int mode;

    /**
     * The parameter order is mode, engine, deviceId, which differs from the field order.
     */
    public RecordModeSetTask(int mode, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.mode = mode;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备录像模式");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.reportIntText(this.mode, this.deviceId);
        }
    }
}
