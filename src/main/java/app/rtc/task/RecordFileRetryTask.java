/*
 * Runnable that validates a record file name by splitting its first twelve characters into parts
 * of eight, two and two and parsing each as an integer, logging the name as invalid on failure,
 * then looking up the device's cached session.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class RecordFileRetryTask implements Runnable {
    public final String fileName;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public RecordFileRetryTask(SyrerixRtcEngine rtcEngine, String fileName, String deviceId, int index) {
        this.rtcEngine = rtcEngine;
        this.fileName = fileName;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        try {
            // A null file name throws NullPointerException, which the catch below does not handle;
            // a name under twelve characters is caught and logged.
            String datePart = this.fileName.substring(0, 8);
            String hourPart = this.fileName.substring(8, 10);
            String minutePart = this.fileName.substring(10, 12);
            // Parsing only validates that the file name parts are numeric.
            Integer.parseInt(datePart);
            Integer.parseInt(hourPart);
            Integer.parseInt(minutePart);
            if (!engine.deviceCaches.containsKey(deviceId)) return;
            LiveSession session = engine.deviceCaches.get(deviceId);
            assert session != null;
            session.getClass();
        } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
            SdkLog.error("文件名不合法:" + this.fileName);
        }
    }
}
