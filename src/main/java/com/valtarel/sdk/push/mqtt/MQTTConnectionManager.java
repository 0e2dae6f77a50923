/*
 * Keeps a single MQTT client per process for push messages; connect creates it, and it is started
 * later on the main looper. connect reuses a live connection to the same server as the same user;
 * otherwise it closes the old one and starts a new Connection. Once connected, a Connection
 * subscribes at QoS 1 to the user id as its topic and broadcasts each payload to PushReceiver as a
 * UTF-8 string. The ConnectionListener configures each Connection just before it connects and
 * hears onStop when the current one fails or drops.
 */
package com.valtarel.sdk.push.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.valtarel.sdk.push.PushReceiver;

import lib.push.core.common.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The app's one MQTT connection (Eclipse Paho): connects to the push server as the app user id,
 * subscribes to that user's topic, and hands each message to PushReceiver as
 * org.mosquitto.android.mqtt.MSGRECVD with the payload in org.mosquitto.android.mqtt.MSG.
 */
public class MQTTConnectionManager {

    public interface ConnectionListener {
        /** The connection ended: it failed to connect or was lost. */
        void onStop();

        /** Called before connecting, to set the connection up. */
        void onConfigure(Connection connection);
    }

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static MQTTConnectionManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by getInstance(Context); messageArrived builds its intent with it, so that call must
     * come before any message arrives.
     */
    private Context context;
    /**
     * volatile because Paho's threads and the main looper read it outside the lock that connect
     * holds while replacing it.
     */
    private volatile Connection connection;
    private ConnectionListener connectionListener;

    public static synchronized MQTTConnectionManager getInstance() {
        if (instance == null) {
            instance = new MQTTConnectionManager();
        }
        return instance;
    }

    public static synchronized MQTTConnectionManager getInstance(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        getInstance().context = context.getApplicationContext();
        return instance;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Starts connecting as userId to scheme://host:port (port -1: MQTT's default, 1883). A
     * connection to the same server as the same user that is up or on its way is kept. Callers set
     * their listener right after this returns, so the connection starts from the main looper.
     */
    public synchronized MQTTConnectionManager connect(String userId, String scheme, String host, int port) {
        String serverUri = scheme + "://" + host + ":" + (port > 0 ? port : 1883);
        // Reuse needs all three: the connection is not stopped, the user id matches, and the
        // server URI matches.
        if (connection != null && !connection.stopped
                && connection.userId.equals(userId) && connection.serverUri.equals(serverUri)) {
            return this;
        }
        if (connection != null) {
            // The old connection is marked stopped and closed before the field is replaced, so its
            // later callbacks are not reported as onStop.
            connection.disconnect();
        }
        try {
            final Connection started = new Connection(userId, serverUri);
            connection = started;
            // The posted task holds the started local rather than the field, so if connect
            // replaces it before the task runs, start sees stopped and returns without connecting.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    started.start();
                }
            });
        } catch (MqttException e) {
            Logger.error("mqtt client " + serverUri + ": " + e.getMessage());
            // If the client cannot be created, no connection is kept and no onStop is sent.
            connection = null;
        }
        return this;
    }

    private void stopped(Connection stoppedConnection) {
        // Marked stopped first, so a later connect to the same server as the same user builds a
        // new connection instead of reusing this one.
        stoppedConnection.stopped = true;
        ConnectionListener listener = connectionListener;
        // Only the current connection reports onStop; one that connect has already replaced stays
        // silent.
        if (stoppedConnection == connection && listener != null) {
            listener.onStop();
        }
    }

    public class Connection implements MqttCallback {
        private final String userId;
        private final String serverUri;
        private final MqttAsyncClient client;
        private final MqttConnectOptions options = new MqttConnectOptions();
        /**
         * Set by disconnect or stopped(); once true, start does nothing and connect no longer
         * reuses this connection.
         */
        private volatile boolean stopped;

        private Connection(String userId, String serverUri) throws MqttException {
            this.userId = userId;
            this.serverUri = serverUri;
            // The user id is also the client id, and MemoryPersistence keeps in-flight QoS state
            // only in memory.
            client = new MqttAsyncClient(serverUri, userId, new MemoryPersistence());
            client.setCallback(this);
        }

        /** The connect timeout in milliseconds. */
        public void setTimeout(int timeout) {
            // Paho takes whole seconds: e.g. 2500 ms becomes 2 s, and anything under 2000 ms
            // becomes 1 s, because 0 would mean waiting without limit.
            options.setConnectionTimeout(Math.max(1, timeout / 1000));
        }

        public void disconnect() {
            stopped = true;
            try {
                if (client.isConnected()) {
                    // Waits up to one second for a clean disconnect, and close then releases the
                    // client, so this Connection cannot be started again.
                    client.disconnect().waitForCompletion(1000);
                }
                client.close();
            } catch (MqttException e) {
                Logger.error("mqtt disconnect: " + e.getMessage());
            }
        }

        private void start() {
            if (stopped) {
                return;
            }
            ConnectionListener listener = connectionListener;
            if (listener != null) {
                // onConfigure runs on the main looper before the options are used, so it can set
                // values such as the timeout through setTimeout.
                listener.onConfigure(this);
            }
            // With a clean session the broker keeps no subscription between connects, which is why
            // the subscription is made anew after each successful connect.
            options.setCleanSession(true);
            try {
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        Logger.info("mqtt connected " + serverUri + " as " + userId);
                        try {
                            // The user id doubles as the topic; a failed subscribe is only logged,
                            // and the connection stays up.
                            client.subscribe(userId, 1);
                        } catch (MqttException e) {
                            Logger.error("mqtt subscribe: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable e) {
                        Logger.error("mqtt connect " + serverUri + ": " + e.getMessage());
                        // A refused or timed-out connect ends this Connection; nothing here
                        // retries, and the listener hears onStop only if this is still the current
                        // connection.
                        stopped(Connection.this);
                    }
                });
            } catch (MqttException e) {
                Logger.error("mqtt connect " + serverUri + ": " + e.getMessage());
                stopped(this);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            Logger.warn("mqtt connection lost: " + cause);
            // Paho calls this on its own thread, and the connection is not retried here.
            stopped(this);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            Intent intent = new Intent(context, PushReceiver.class);
            intent.setAction("org.mosquitto.android.mqtt.MSGRECVD");
            // The payload bytes are decoded as UTF-8 and sent as a string extra.
            intent.putExtra("org.mosquitto.android.mqtt.MSG", new String(message.getPayload(), StandardCharsets.UTF_8));
            // Delivered as a broadcast to PushReceiver, built with the context that
            // getInstance(Context) stored.
            context.sendBroadcast(intent);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
