// Stand-in for Flutter's BinaryMessenger: carries method calls in-process (no codec).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
