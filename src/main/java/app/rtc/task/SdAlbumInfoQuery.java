/*
 * Logs a fixed message and, when the engine's deviceCaches has deviceId, calls pauseTask with that
 * id on the cached LiveSession.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class SdAlbumInfoQuery implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;

    public SdAlbumInfoQuery(SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        SdkLog.log("请求获取设备SD卡相册信息");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            // The outcome of this call is neither checked nor returned.
            session.pauseTask(this.deviceId);
        }
    }
}
