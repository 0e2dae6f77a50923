/*
 * Android service that opens an MQTT connection for the stored app user and can briefly wake the
 * screen on a start request. onCreate reads the server URI from NotificationSettings;
 * onStartCommand parses it again if that failed, then splits it into scheme, host and port. When
 * the intentAction extra is MQTT.START or MQTT.FORCE_START and the screen is off, a wake lock is
 * acquired and releaseHandler frees it 30 seconds later. With a non-empty app user id the shared
 * MQTTConnectionManager connects. The service stops itself on the connection's onStop or when no
 * user id is stored, and onDestroy disconnects.
 */
package com.valtarel.sdk.push.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import lib.push.core.PushEventListener;
import lib.push.core.common.util.Logger;
import lib.push.core.common.util.NotificationSettings;

import java.net.URI;
import java.net.URISyntaxException;

public class MQTTService extends Service implements PushEventListener {
    private URI uri;
    /**
     * Last non-null start intent; stopService is called with it to stop this service.
     */
    private Intent intent;

    private PowerManager.WakeLock wakeLock;
    /**
     * Delayed wake-lock release: when the message code sent in onStartCommand arrives, it posts
     * the release and removes any other queued messages with that code.
     */
    private Handler releaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 34590) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The isHeld check matters because a later start request may already have
                        // released this lock.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                });
                removeMessages(34590);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.info("onCreate()");
        super.onCreate();
        try {
            // A bad URI is only logged; uri stays null and onStartCommand tries to parse it again.
            uri = new URI(NotificationSettings.getServerUri(getApplicationContext()));
        } catch (URISyntaxException e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Errors while disconnecting are swallowed, so onDestroy does not throw on them.
            if (MQTTConnectionManager.getInstance().getConnection() != null) {
                MQTTConnectionManager.getInstance().getConnection().disconnect();
            }
        } catch (Exception ignore) {
        }

        Logger.debug("onDestroy()");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("onStartCommand()");
        Logger.info("startId: " + startId);

        try {
            if (uri == null) {
                uri = new URI(NotificationSettings.getServerUri(getApplicationContext()));
            }
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            final int port = uri.getPort();

            if (intent != null) {
                this.intent = intent;
                String receivedAction = intent.getStringExtra("intentAction");
                Logger.debug("receivedAction : " + receivedAction);

                if ("MQTT.START".equals(receivedAction) || "MQTT.FORCE_START".equals(receivedAction)) {
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    // A lock still held from an earlier start is released before it is replaced,
                    // as the one release message only reaches the newest lock.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "myapp:mywakelocktag");
                    // The lock is taken only when the screen is off, paired with a release message
                    // 30 * 1000 = 30 000 ms later.
                    if (!pm.isScreenOn()) {
                        wakeLock.acquire();
                        releaseHandler.sendEmptyMessageDelayed(34590, 30 * 1000);
                    }
                }
            }

            final String appUserId = NotificationSettings.getAppUserId(getApplicationContext());
            if (!TextUtils.isEmpty(appUserId)) {
                MQTTConnectionManager.getInstance(getApplicationContext()).connect(appUserId, scheme, host, port).setConnectionListener(new MQTTConnectionManager.ConnectionListener() {
                    @Override
                    public void onStop() {
                        try {
                            Logger.warn("[[ service stop ]]");
                            stopService(MQTTService.this.intent);
                        } catch (Exception ignore) {}
                    }

                    @Override
                    public void onConfigure(MQTTConnectionManager.Connection connection) {
                        // 60 * 1000 = 60 000, applied to each connection as the manager configures
                        // it.
                        connection.setTimeout(60 * 1000);
                    }
                });
            }
            else {
                try {
                    Logger.warn("AppUserId is null, Please DeviceCert first");
                    stopService(this.intent);
                } catch (Exception ignore) {}
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // START_NOT_STICKY means the system does not recreate this service after killing it; new
        // starts come from explicit startService calls such as the one in RestartReceiver.
        return START_NOT_STICKY;
    }
}
