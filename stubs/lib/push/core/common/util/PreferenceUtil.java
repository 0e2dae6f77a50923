// Stand-in for the push SDK core's lib.push.core.common.util.PreferenceUtil: the SDK's own
// preferences (user choices such as noti_flag, mkt_flag, alert_flag, ring_flag, vibe_flag, the
// quiet hours etq_start/etq_end, the notification channel id), as strings; "" when unset.
package lib.push.core.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    static final String PREFS_NAME = "lib.push.core.preferences";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
