/*
 * Runnable that creates and caches a live session for a device id, choosing the session type from
 * the AP-mode flag and the "p2p" option, then attaches the engine's current video listener.
 * Session key, token and extra data go to the session constructor, while the device id and name
 * become the session's sessionId and deviceNo.
 */
package app.rtc.task;

import app.p2p.ApClient2;
import app.p2p.LiveSession;
import app.p2p.P2pLiveClient;
import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.util.Map;

public final class DeviceBindTask implements Runnable {
    public final String deviceId;
    public final boolean isApMode;
    public final Map options;
    public final String sessionKey;
    public final String sessionToken;
    public final String sessionName;
    public final String sessionExtra;
    public final SyrerixRtcEngine rtcEngine;

    public DeviceBindTask(SyrerixRtcEngine rtcEngine, String deviceId, boolean isApMode, Map options, String sessionKey, String sessionToken, String sessionName, String sessionExtra) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.isApMode = isApMode;
        this.options = options;
        this.sessionKey = sessionKey;
        this.sessionToken = sessionToken;
        this.sessionName = sessionName;
        this.sessionExtra = sessionExtra;
    }

    public final void run() {
        Integer mode;
        SyrerixRtcEngine engine = this.rtcEngine;
        // Binding happens once per device id. An existing entry blocks rebinding until
        // DeviceUnbindTask removes it.
        if (engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = null;
        boolean apMode = this.isApMode;
        Map optionMap = this.options;
        String key = this.sessionKey;
        String token = this.sessionToken;
        String id = this.deviceId;
        String name = this.sessionName;
        String extra = this.sessionExtra;
        // A missing "p2p" key gives mode -1; a present value must be an Integer or the cast throws
        // ClassCastException, and options itself must not be null.
        if (optionMap.containsKey("p2p")) {
            mode = (Integer)optionMap.get("p2p");
            assert mode != null;
        } else {
            mode = -1;
        }
        // Only mode 0 creates a session: P2pLiveClient outside AP mode, ApClient2 in AP mode.
        // Any other mode leaves session null, and nothing is cached.
        if (!apMode) {
            // Example: isApMode true with {"p2p": 0} caches an ApClient2, while an empty map gives
            // mode -1, so nothing is cached.
            if (mode == 0) {
                session = new P2pLiveClient(key, token, extra);
            }
        } else if (mode == 0) {
            session = new ApClient2(key, token, extra);
        }
        if (session != null) {
            session.sessionId = id;
            session.deviceNo = name;
            engine.deviceCaches.put(deviceId, session);
        }
        // Runs whether or not a session was cached, so setVideoPacketListener is also called for
        // ids that were not stored.
        ISyrerixVideoData videoData = engine.videoDataListener;
        if (videoData != null) {
            engine.setVideoPacketListener(this.deviceId, videoData);
        }
    }
}
