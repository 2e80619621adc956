/*
 * Parses date as an integer and passes it with the device id to the session's stopIntText. The
 * session is looked up first, so with no session the date is never checked. A date that isn't a
 * plain integer is logged, and nothing is sent.
 */
package core;

import app.p2p.LiveSession;
import app.rtc.task.SdkLog;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class MediaFileNameListTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;
    public final String date;

    public MediaFileNameListTask(SyrerixRtcEngine engine, String deviceId, String date) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.date = date;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        try {
            session.stopIntText(Integer.parseInt(date), deviceId);
        } catch (NumberFormatException e) {
            SdkLog.error("日期不合法:" + date);
        }
    }
}
