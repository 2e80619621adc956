/*
 * Logs a fixed message, then calls reportTask with deviceId on the LiveSession held in the
 * engine's deviceCaches for that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class SdAlbumStopTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public SdAlbumStopTask(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置停止设备SD卡相册展示");
        // If the id is absent, the log line is the only effect.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.reportTask(this.deviceId);
        }
    }
}
