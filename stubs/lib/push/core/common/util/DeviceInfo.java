// Stand-in for the push SDK core's lib.push.core.common.util.DeviceInfo: whether the OS can show
// image (big picture) notifications, which need API 16.
package lib.push.core.common.util;

import android.os.Build;

public class DeviceInfo {

    public static boolean isSupportedOsVersion() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
