/*
 * Logs a fixed message, then passes page and deviceId to startIntText on the LiveSession cached
 * for that id in the engine's deviceCaches.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class SdAlbumPagePhotosQuery implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    /**
     * The page is forwarded as given; this class neither bounds nor offsets it.
     */
    public final int page;

    public SdAlbumPagePhotosQuery(int page, SyrerixRtcEngine engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.page = page;
    }

    @Override
    public final void run() {
        SdkLog.log("请求获取设备SD卡相册页所有图片");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            session.startIntText(this.page, this.deviceId);
        }
    }
}
