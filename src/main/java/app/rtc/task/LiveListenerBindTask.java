/*
 * Runnable that stores a live event listener on one device's cached session, skipping device ids
 * with no entry in deviceCaches, so it only takes effect after the device is bound.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class LiveListenerBindTask implements Runnable {
    public final String deviceId;
    public final ISyrerixLiveListener liveListener;
    public final SyrerixRtcEngine rtcEngine;

    public LiveListenerBindTask(SyrerixRtcEngine rtcEngine, String deviceId, ISyrerixLiveListener liveListener) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.liveListener = liveListener;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        // Replaces any earlier listener on this session; null clears it.
        session.liveListener = this.liveListener;
    }
}
