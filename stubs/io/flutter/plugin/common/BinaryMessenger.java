/*
 * Stands in for Flutter's BinaryMessenger (io.flutter.plugin.common), the link between a plugin and
 * the Dart side. Here it is an in-memory messenger: MethodChannel and EventChannel register their
 * handlers under the channel name, and the calling side (tests, the start runner) plays the Dart
 * side through invokeMethod and listen, and sets the Dart side's handler of a channel for
 * the calls the platform side makes. Values travel as they are, not encoded.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(@NonNull String channel, @Nullable EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Dart side: the handler of the platform side's calls on {@code channel}. */
    public void setDartMethodCallHandler(@NonNull String channel, @NonNull MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Platform side: hands the call to the Dart side's handler of {@code channel}, if one is set. */
    void sendToDart(@NonNull String channel, @NonNull MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            return;
        }
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override public void success(@Nullable Object result) {}
            @Override public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {}
            @Override public void notImplemented() {}
        });
    }

    /**
     * Dart side: calls {@code method} on {@code channel} on this thread; the handler replies
     * through {@code result}, now or later. With no handler on the channel the reply is
     * notImplemented.
     */
    public void invokeMethod(@NonNull String channel, @NonNull String method, @Nullable Object arguments,
                             @NonNull MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /**
     * Dart side: subscribes {@code events} to {@code channel}; every event the platform side sends
     * arrives there. Returns false when no stream handler is set on the channel.
     */
    public boolean listen(@NonNull String channel, @Nullable Object arguments, @NonNull EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, events);
        return true;
    }
}
