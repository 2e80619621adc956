package app.rtc.task;

import android.util.Log;

/**
 * The device stack's one logger. Tasks call the static forms; sessions and channels call the
 * shared instance as log, logger or instance. Nothing is written until enabled is set (the engine
 * sets it from the app's debuggable flag).
 */
public final class SdkLog {
    public static final SdkLog.Tagged log = new SdkLog.Tagged("RtcSdk");
    public static final SdkLog.Tagged logger = log;
    public static final SdkLog.Tagged instance = log;

    public static void log(String msg) {
        log.info(msg);
    }

    public static void warn(String msg) {
        log.warn(msg);
    }

    public static void error(String msg) {
        log.error(msg);
    }

    public static final class Tagged {
        public boolean enabled;
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public String prefix() {
            return "[" + Thread.currentThread().getName() + "] ";
        }

        public String getTag() {
            return prefix();
        }

        public void info(String msg) {
            if (enabled) Log.i(tag, prefix() + msg);
        }

        public void debug(String msg) {
            if (enabled) Log.d(tag, prefix() + msg);
        }

        public void warn(String msg) {
            if (enabled) Log.w(tag, prefix() + msg);
        }

        public void error(String msg) {
            if (enabled) Log.e(tag, prefix() + msg);
        }
    }
}
