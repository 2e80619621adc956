/*
 * Runnable that checks that a record file name starts with numeric runs of eight, two and two
 * characters, logging the name as invalid otherwise, and then looks up the device's cached
 * session.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class RecordFileCheckTask implements Runnable {
    public final String fileName;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public RecordFileCheckTask(SyrerixRtcEngine rtcEngine, String fileName, String deviceId, int index) {
        this.rtcEngine = rtcEngine;
        this.fileName = fileName;
        this.deviceId = deviceId;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        try {
            // A name shorter than 12 characters makes substring throw, and the catch logs it as
            // invalid; characters past index 12 are never examined.
            String datePart = this.fileName.substring(0, 8);
            String hourPart = this.fileName.substring(8, 10);
            String minutePart = this.fileName.substring(10, 12);
            // Parsing only validates that the file name parts are numeric.
            Integer.parseInt(datePart);
            // Eight digits always fit in an int, so only non-numeric text fails, for example
            // "12345678ab12" at this hour part.
            Integer.parseInt(hourPart);
            Integer.parseInt(minutePart);
            if (!engine.deviceCaches.containsKey(this.deviceId)) return;
            LiveSession session = engine.deviceCaches.get(deviceId);
            assert session != null;
            session.getClass();
        } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
            SdkLog.error("文件名不合法:" + this.fileName);
        }
    }
}
