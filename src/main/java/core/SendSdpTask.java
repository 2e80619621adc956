/*
 * Wraps the SDP text in a JSON object with code 230 and devTarget set to the device id, and sends
 * it through the session's seekTask. Nothing is sent when no session is registered for deviceId.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;
import java.util.HashMap;

import org.json.JSONObject;

public final class SendSdpTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;
    public final String sdp;

    public SendSdpTask(SyrerixRtcEngine engine, String deviceId, String sdp) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.sdp = sdp;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        // HashMap keeps no key order, so the JSON keys may come in any order, for example sdp
        // before code.
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 230);
        map.put("devTarget", deviceId);
        map.put("sdp", sdp);
        session.seekTask(new JSONObject(map).toString());
    }
}
