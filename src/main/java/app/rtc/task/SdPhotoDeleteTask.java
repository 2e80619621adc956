/*
 * Logs a fixed message, then passes deviceId, startIndex and endIndex to setIntParam on the
 * LiveSession the engine's deviceCaches holds for that id.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class SdPhotoDeleteTask implements Runnable {
    public final String deviceId;
    public final int endIndex;
    public final SyrerixRtcEngine engine;
    public final int startIndex;

    /**
     * Unlike the single-int tasks, the id comes before the ints here, and startIndex precedes
     * endIndex; neither is checked against the other.
     */
    public SdPhotoDeleteTask(SyrerixRtcEngine engine, String deviceId, int startIndex, int endIndex) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        SdkLog.log("请求删除设备SD卡相册单张图片");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.setIntParam(this.deviceId, this.startIndex, this.endIndex);
        }
    }
}
