/*
 * Logs a fixed message, then forwards enabled and deviceId to handleIntText on the LiveSession
 * cached for that id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class VideoHdSetTask implements Runnable {
    public final String deviceId;
    /**
     * This int flag is passed through unchanged.
     */
    public final int enabled;
    public final SyrerixRtcEngine engine;

    public VideoHdSetTask(int enabled, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备视频HD");
        // Skipped when the id has no cached session.
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.handleIntText(this.enabled, this.deviceId);
        }
    }
}
