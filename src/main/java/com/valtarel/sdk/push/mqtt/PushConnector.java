package com.valtarel.sdk.push.mqtt;

import android.content.Context;

import lib.push.core.common.util.Logger;

/**
 * Readies the push connection before RestartReceiver starts MQTTService: the connection manager
 * is set up with the application context the messages are delivered through.
 */
public class PushConnector {
    private static final PushConnector instance = new PushConnector();

    public static PushConnector getInstance() {
        return instance;
    }

    public void start(Context context) {
        Logger.info("[ PushConnector ] start");
        MQTTConnectionManager.getInstance(context);
    }
}
