/*
 * Logs a fixed message and hands page plus deviceId to sendIntText on the cached LiveSession for
 * that id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class SdPageDeleteTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final int page;

    /**
     * Callers pass page first, before engine and deviceId.
     */
    public SdPageDeleteTask(int page, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.page = page;
    }

    @Override
    public final void run() {
        SdkLog.log("请求删除设备SD卡相册单页图片");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.sendIntText(this.page, this.deviceId);
        }
    }
}
