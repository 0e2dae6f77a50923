package com.cyvovo.neweastarjet.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Toast and app-version helpers of the older screens.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Default-argument bridge: bit 1 of mask means the duration was omitted (Toast.LENGTH_SHORT).
     */
    public static void showToast(Context context, String message, int duration, int mask, Object marker) {
        if ((mask & 2) != 0) {
            duration = Toast.LENGTH_SHORT;
        }
        Toast.makeText(context, message, duration).show();
    }

    /**
     * The installed versionName, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
