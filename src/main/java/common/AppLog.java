package common;

import android.util.Log;

/**
 * The app's log. Every older logger (AppLogger, Logger) writes through this one.
 */
public final class AppLog {
    public static final AppLog INSTANCE = new AppLog();
    public static final String TAG = "cyvovo";

    private AppLog() {
    }

    public final void log(String message, String tag) {
        Log.d(tag, message);
    }

    /**
     * Default-argument bridge: bit 1 of mask means the tag was omitted.
     */
    public static void log$default(AppLog log, String message, String tag, int mask, Object marker) {
        if ((mask & 2) != 0) {
            tag = TAG;
        }
        log.log(message, tag);
    }

    public final void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
