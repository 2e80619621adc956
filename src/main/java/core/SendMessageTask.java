/*
 * Forwards the data string unchanged to the registered session's seekTask, the same call
 * SendSdpTask uses for its JSON text. With no session for deviceId, the data is dropped.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class SendMessageTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String data;
    public final String deviceId;

    public SendMessageTask(SyrerixRtcEngine engine, String data, String deviceId) {
        this.engine = engine;
        this.data = data;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        session.seekTask(data);
    }
}
