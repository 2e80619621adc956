package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ChannelIdTask implements Runnable {
    public final int state;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public ChannelIdTask(int state, SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.state = state;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        // Only bound devices are updated. setState receives the state without the device id, and
        // no range is checked here.
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        session.setState(this.state);
    }
}
