package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class DisOldConnectTask implements Runnable {
    public final SyrerixRtcEngine engine;

    public DisOldConnectTask(SyrerixRtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        // Closes the links of every registered device; the registrations stay.
        for (LiveSession session : engine.deviceCaches.values()) {
            if (session != null) session.stopStream();
        }
    }
}
