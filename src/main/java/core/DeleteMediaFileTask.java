/*
 * Splits fileName with MediaFileInfoTask.parseName and passes the three numbers and the device id
 * to the session's sendCommand. A name that fails to parse, or a missing session, stops the task;
 * the name is parsed first, so a bad one is logged even when no session exists.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class DeleteMediaFileTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String fileName;
    public final String deviceId;

    public DeleteMediaFileTask(SyrerixRtcEngine engine, String fileName, String deviceId) {
        this.engine = engine;
        this.fileName = fileName;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        int[] time = MediaFileInfoTask.parseName(fileName);
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (time == null || session == null) return;
        session.sendCommand(time[0], time[1], time[2], deviceId);
    }
}
