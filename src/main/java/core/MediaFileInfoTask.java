/*
 * Parses fileName into date, hour and minute and hands them with the device id to the registered
 * session's startPlaybackAt. The static parser is shared by the other tasks that take a recording
 * name.
 */
package core;

import app.p2p.LiveSession;
import app.rtc.task.SdkLog;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class MediaFileInfoTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String fileName;
    public final String deviceId;
    public final Integer channel;

    public MediaFileInfoTask(SyrerixRtcEngine engine, String fileName, String deviceId, Integer channel) {
        this.engine = engine;
        this.fileName = fileName;
        this.deviceId = deviceId;
        this.channel = channel;
    }

    /**
     * Splits a recording name YYYYMMDDhhmm into date, hour and minute; null (logged) when the name
     * is not of that form.
     */
    public static int[] parseName(String fileName) {
        try {
            // Reads fixed positions: characters 0 to 7, 8 to 9 and 10 to 11, ignoring anything
            // after the twelfth. "123456780945" gives {12345678, 9, 45}, and "123456780945.mp4"
            // gives the same. The ranges are not checked, so "123456789999" gives 99 and 99.
            return new int[]{Integer.parseInt(fileName.substring(0, 8)),
                    Integer.parseInt(fileName.substring(8, 10)), Integer.parseInt(fileName.substring(10, 12))};
        } catch (IndexOutOfBoundsException | NumberFormatException | NullPointerException e) {
            SdkLog.error("文件名不合法:" + fileName);
            return null;
        }
    }

    @Override
    public final void run() {
        int[] time = parseName(fileName);
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (time == null || session == null) return;
        session.startPlaybackAt(time[0], time[1], time[2], deviceId);
    }
}
