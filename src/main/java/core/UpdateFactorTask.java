package core;

import app.p2p.LiveSession;
import app.p2p.P2pLiveClient;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class UpdateFactorTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;
    public final float factor;

    public UpdateFactorTask(SyrerixRtcEngine engine, String deviceId, float factor) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.factor = factor;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        // Only a P2P session resends lost packets; its resend interval scales with the factor,
        // which is kept at 0.5 or more as at connect.
        if (session instanceof P2pLiveClient && ((P2pLiveClient) session).qualityScaler != null) {
            ((P2pLiveClient) session).qualityScaler.scale = Math.max(0.5F, factor);
        }
    }
}
