package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ChannelSetTask implements Runnable {
    public final int rf433Dev;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public ChannelSetTask(int rf433Dev, SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.rf433Dev = rf433Dev;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        // Does nothing if the device has no cached session; rf433Dev is passed on as given,
        // together with the device id.
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(this.deviceId);
        assert session != null;
        session.controlIntText(this.rf433Dev, this.deviceId);
    }
}
