package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ChannelStopTask implements Runnable {
    public final int ledEI;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public ChannelStopTask(int ledEI, SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.ledEI = ledEI;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        // Does nothing if the device has no cached session; ledEI is passed on as given,
        // together with the device id.
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(this.deviceId);
        assert session != null;
        session.resumeIntText(this.ledEI, this.deviceId);
    }
}
