/*
 * Logs a fixed message, then, if deviceId is cached in the engine's deviceCaches, calls startPair
 * with ssid and password on that LiveSession.
 */
package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class WifiNameSetTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine engine;
    public final String password;
    public final String ssid;

    public WifiNameSetTask(SyrerixRtcEngine engine, String deviceId, String ssid, String password) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public final void run() {
        SdkLog.log("请求设置设备wifi名称");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            // deviceId only selects the session and is not passed on; ssid must stay first.
            session.startPair(this.ssid, this.password);
        }
    }
}
