/*
 * Sets the playback listener of the session registered for deviceId, replacing any earlier one.
 * With no session for that id in deviceCaches the listener is dropped, so the session must be
 * registered first.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.rtc.ISyrerixPlaybackListener;

public final class DateParams implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;
    public final ISyrerixPlaybackListener listener;

    public DateParams(SyrerixRtcEngine engine, String deviceId, ISyrerixPlaybackListener listener) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        session.playbackListener = listener;
    }
}
