/*
 * Runnable that removes a device's session from the engine's deviceCaches, logging a warning with
 * the device id when no entry exists.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class DeviceUnbindTask implements Runnable {
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public DeviceUnbindTask(SyrerixRtcEngine rtcEngine, String deviceId) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) {
            SdkLog.warn("解绑失败,不存在设备对象:" + this.deviceId);
            return;
        }
        // Only the map entry is dropped; nothing is called on the removed session.
        LiveSession removed = engine.deviceCaches.remove(deviceId);
        assert removed != null;
    }
}
