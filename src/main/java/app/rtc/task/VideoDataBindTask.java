/*
 * Runnable that installs a video data listener in a static field on LiveSession, but only if the
 * given device id is currently bound in the engine's deviceCaches.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class VideoDataBindTask implements Runnable {
    public final String deviceId;
    public final ISyrerixVideoData videoData;
    public final SyrerixRtcEngine rtcEngine;

    public VideoDataBindTask(SyrerixRtcEngine rtcEngine, String deviceId, ISyrerixVideoData videoData) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.videoData = videoData;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        ISyrerixVideoData data = this.videoData;
        session.getClass();
        // The video listener is shared by all sessions.
        LiveSession.videoData = data;
    }
}
