package app.rtc.task;

import com.syrerix.rtc.SyrerixRtcEngine;
import app.p2p.LiveSession;

public final class WifiConfigSetTask implements Runnable {
    public final String deviceId;
    public final String user;
    public final SyrerixRtcEngine engine;
    public final String password;
    public final String ssid;

    /**
     * All three strings are stored as given, with no null or format check here.
     */
    public WifiConfigSetTask(SyrerixRtcEngine engine, String deviceId, String ssid, String password, String user) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.ssid = ssid;
        this.password = password;
        this.user = user;
    }

    @Override
    public final void run() {
        // Only a fixed message is logged, and none of ssid, password or user appears in it.
        SdkLog.log("请求设置设备wifi名称");
        if (this.engine.deviceCaches.containsKey(this.deviceId)) {
            LiveSession session = this.engine.deviceCaches.get(this.deviceId);
            assert session != null;
            // Argument order matters here: ssid, then password, then user, and no deviceId
            // is passed.
            session.setTriple(this.ssid, this.password, this.user);
        }
    }
}
