package com.cyvovo.neweastarjet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b.b.a.c.g;

import com.cyvovo.neweastarjet.util.Logger;

public final class NotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the event; no read report or navigation happens here.
        String logMessage = "NotificationEvent = " +  new g(intent.getExtras());
        if (intent.getAction() != null)
            logMessage += (" intent action = " + intent.getAction());

        Logger.log(Logger.INSTANCE, logMessage, null, 2, null);
    }
}
