/*
 * Calls logTask with the device id on the registered session, but only when fileName parses as a
 * recording name; the parsed numbers are not passed on.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StopMediaStreamTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String fileName;
    public final String deviceId;

    public StopMediaStreamTask(SyrerixRtcEngine engine, String fileName, String deviceId, Integer channel, Integer playbackSeq) {
        this.engine = engine;
        this.fileName = fileName;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        // A name that doesn't parse is logged and stops the call, even though logTask takes only
        // the device id.
        int[] time = MediaFileInfoTask.parseName(fileName);
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (time == null || session == null) return;
        session.logTask(deviceId);
    }
}
