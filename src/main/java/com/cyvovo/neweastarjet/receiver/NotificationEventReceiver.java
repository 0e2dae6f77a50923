/*
 * Logs push notification events and takes no further action. It builds a PushMessage from the
 * intent extras and writes it to AppLog, adding the intent action when one is present.
 */
package com.cyvovo.neweastarjet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.push.core.model.PushMessage;

import common.AppLog;

public final class NotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String logMessage = "NotificationEvent = " +  new PushMessage(intent.getExtras());
        if (intent.getAction() != null)
            logMessage += (" intent action = " + intent.getAction());

        AppLog.log$default(AppLog.INSTANCE, logMessage, null, 2, null);
    }
}
