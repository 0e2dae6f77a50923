package com.cyvovo.neweastarjet.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog, intent and date helpers of the older screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static AlertDialog createDialog(AlertDialog.Builder builder) {
        return builder.create();
    }

    /**
     * Points the intent at the store page of packageName.
     */
    public static void setStoreLink(Intent intent, String packageName) {
        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
    }

    /**
     * The date shown in consent results, e.g. 2024.05.01.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(date);
    }
}
