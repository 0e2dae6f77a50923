// Stand-in for the push SDK core's lib.push.core.common.util.Logger: static debug/info/warn/error
// lines on android.util.Log under one tag.
package lib.push.core.common.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "PushSDK";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
