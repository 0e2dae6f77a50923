// Stand-in for Flutter's DartExecutor: an in-process messenger. Platform handlers are set by
// MethodChannel.setMethodCallHandler; the Dart side of a channel is played by a handler given to
// setDartMethodHandler, and Dart's calls to the platform arrive through handlePlatformMessage.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            // As in Flutter, a channel with no Dart listener answers notImplemented.
            if (callback != null) callback.notImplemented();
            return;
        }
        handler.onMethodCall(call, callback != null ? callback : new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
    }

    /** Plays the Dart side of a channel. */
    public void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Delivers a call from the Dart side to the platform handler of the channel. */
    public void handlePlatformMessage(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
