// Stand-in for the push SDK core's lib.push.core.common.util.PrefStore: typed values (the badge
// count and the dismissal window) kept in the SDK's preferences.
package lib.push.core.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        prefs = context.getSharedPreferences(PreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /** The stored int, 0 when unset. */
    public int getIntValue(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** The stored long, 0 when unset. */
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
