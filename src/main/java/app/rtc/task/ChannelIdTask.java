package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class ChannelIdTask implements Runnable {
    public final int channel;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public ChannelIdTask(int channel, SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.channel = channel;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        // Only bound devices are updated. setState receives the channel without the device id, and
        // no range is checked here.
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        session.setState(this.channel);
    }
}
