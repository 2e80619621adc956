package ApLog;

import app.rtc.task.SdkLog;

/**
 * The AP link's static logging calls, written to the device stack's one logger.
 */
public final class Logger {
    public static void info(String msg) {
        SdkLog.log.info(msg);
    }

    public static void debug(String msg) {
        SdkLog.log.debug(msg);
    }

    public static void error(String msg) {
        SdkLog.log.error(msg);
    }
}
