package com.cyvovo.neweastarjet.util;

import android.content.Context;

/**
 * Compares the installed version with the newest one the version check names.
 */
public final class VersionChecker {

    private final Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    /**
     * True when newVersionInfo (dotted numbers, e.g. 1.2.0) is above the installed version; a
     * missing or unreadable version needs no update.
     */
    public final boolean needsUpdate(String newVersionInfo) {
        if (newVersionInfo == null || newVersionInfo.trim().isEmpty()) {
            return false;
        }
        String[] latest = newVersionInfo.trim().split("\\.");
        String[] installed = ToastUtils.getAppVersion(context).split("\\.");
        try {
            for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
                int l = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                int c = i < installed.length && !installed[i].isEmpty() ? Integer.parseInt(installed[i]) : 0;
                if (l != c) {
                    return l > c;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
}
