/*
 * Broadcast receiver, synchronized on its instance, that routes push start actions by API level.
 * On API 23 and above it handles only MQTT.FORCE_START, connecting MQTTConnectionManager directly
 * with the server URI and app user id from NotificationSettings. Below 23, MQTT.START,
 * MQTT.RESTART and BOOT_COMPLETED start PushConnector and then MQTTService, passing the action in
 * the intentAction extra. Null intents, empty actions and other actions are only logged.
 */
package com.valtarel.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import lib.push.core.PushEventListener;
import lib.push.core.common.util.Logger;
import lib.push.core.common.util.NotificationSettings;

import java.net.URI;

public class RestartReceiver extends BroadcastReceiver implements PushEventListener {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String receivedAction;

        if (intent != null) {
            receivedAction = intent.getAction();
        }
        else {
            Logger.warn("[ RestartReceiver ] intent is null");
            return;
        }

        final PushConnector connector = PushConnector.getInstance();
        if (!TextUtils.isEmpty(receivedAction)) {

            final int sdkVersion = Build.VERSION.SDK_INT;
            Logger.info("Device build version: " + sdkVersion + ", Release version: " + Build.VERSION.RELEASE);

            boolean isSupportedVersion = false;
            // API 23 is the split point: from that level on, only the FORCE_START branch does any
            // work.
            if (sdkVersion >= 23) {
                isSupportedVersion = true;
            }

            if (receivedAction.equals("MQTT.FORCE_START")) {
                Logger.info("[ RestartReceiver ] action: ACTION_FORCE_START");

                if (!isSupportedVersion) {
                    return;
                }

                try {
                    // Parse and connect failures fall to the catch below and are only logged; with
                    // an empty app user id nothing happens.
                    URI uri =  new URI(NotificationSettings.getServerUri(context));
                    final String scheme = uri.getScheme();
                    final String host = uri.getHost();
                    final int port = uri.getPort();

                    final String appUserId = NotificationSettings.getAppUserId(context);
                    if (!TextUtils.isEmpty(appUserId)) {
                        MQTTConnectionManager.getInstance(context).connect(appUserId, scheme, host, port).setConnectionListener(new MQTTConnectionManager.ConnectionListener() {
                            @Override
                            public void onStop() {
                                // No service runs in this path, so a stop only logs.
                                Logger.info("[ Binder finish ]");
                            }

                            @Override
                            public void onConfigure(MQTTConnectionManager.Connection connection) {
                                connection.setTimeout(60 * 1000);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error("Receiver error(mqtt) " + e.getMessage());
                }

            }
            else if (intent.getAction().equals("MQTT.START")
                    || intent.getAction().equals("MQTT.RESTART")
                    || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
            ) {

                if (isSupportedVersion) {
                    // from API 23 on, the service is not started from here
                    return;
                }

                try {
                    // PushConnector is started before the service, so it has already run if
                    // startService throws and the error is logged.
                    connector.start(context);

                    Intent mqttIntent = new Intent(context, MQTTService.class);
                    // Of the three actions passed here, only MQTT.START makes MQTTService take the
                    // wake lock.
                    mqttIntent.putExtra("intentAction", receivedAction);
                    context.startService(mqttIntent);
                } catch (Exception e) {
                    Logger.error("[ RestartReceiver ] service is not started! " + e.getMessage());
                }
            }
            else {
                Logger.warn("[ RestartReceiver ] not support action: " + receivedAction);
            }
        }
        else {
            Logger.warn("[ RestartReceiver ] intent action is empty");
        }
    }

}
