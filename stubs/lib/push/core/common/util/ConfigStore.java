// Stand-in for the push SDK core's lib.push.core.common.util.ConfigStore: the SDK's settings, read
// from the application's <meta-data> in the manifest. A value stored under the same key in the SDK
// preferences (PreferenceUtil) overrides it; that is how a run or test points the push and MQTT
// servers at this machine.
package lib.push.core.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ConfigStore {

    /** The setting as text, or null when neither the preferences nor the manifest have it. */
    public static String get(Context context, String key) {
        String stored = PreferenceUtil.get(context, key);
        if (StringUtil.isNotEmpty(stored)) {
            return stored;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.getMessage());
            return null;
        }
    }
}
