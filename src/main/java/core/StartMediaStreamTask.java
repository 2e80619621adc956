/*
 * Parses fileName into date, hour and minute and passes them with channel, playbackSeq and the
 * device id to the session's sendControl. A name that fails to parse, or a missing session, means
 * nothing is sent.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class StartMediaStreamTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String fileName;
    public final String deviceId;
    public final Integer channel;
    public final Integer playbackSeq;

    public StartMediaStreamTask(SyrerixRtcEngine engine, String fileName, String deviceId, Integer channel, Integer playbackSeq, Integer lane) {
        this.engine = engine;
        this.fileName = fileName;
        this.deviceId = deviceId;
        this.channel = channel;
        this.playbackSeq = playbackSeq;
    }

    @Override
    public final void run() {
        // The name is parsed before the lookup, so a bad name is logged even when no session
        // exists.
        int[] time = MediaFileInfoTask.parseName(fileName);
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (time == null || session == null) return;
        session.sendControl(time[0], time[1], time[2], channel, playbackSeq, deviceId);
    }
}
