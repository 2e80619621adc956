/*
 * Logs a message that ends with the mode number, then passes mode and deviceId to deliverIntText
 * on the cached LiveSession for that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class LiveStreamModeSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int mode;

    public LiveStreamModeSetTask(int mode, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.mode = mode;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        // String concatenation appends the int, so mode 2 logs the fixed text followed by 2.
        SdkLog.log("请求设置设备直播流模式" + this.mode);
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.deliverIntText(this.mode, this.deviceId);
        }
    }
}
