/*
 * Runs a mosquitto process for the MQTT tests on a port found by binding a ServerSocket to port 0
 * and closing it. The constructor then tries to connect up to 100 times, 50 ms apart (about 5 s),
 * returning on the first success, or stops the process and throws if none succeeds. uri gives the
 * tcp address clients use; publish sends one message through a short-lived Paho client kept in
 * memory. close ends the process.
 */
package com.valtarel.sdk.push;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Debian's mosquitto on a free local port, started and stopped by the MQTT tests. */
final class MosquittoBroker implements AutoCloseable {
    private final int port;
    private final Process process;

    MosquittoBroker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output is discarded so a full, unread pipe cannot stall the broker.
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        close();
        throw new IllegalStateException("mosquitto did not start on port " + port);
    }

    String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /** A retained message reaches a subscriber that comes later. */
    void publish(String topic, String payload, boolean retained) throws Exception {
        MqttClient client = new MqttClient(uri(), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // QoS 1 delivers at least once; a retained message is also kept on the broker for
        // subscribers that connect later.
        client.publish(topic, payload.getBytes(UTF_8), 1, retained);
        client.disconnect();
        client.close();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
