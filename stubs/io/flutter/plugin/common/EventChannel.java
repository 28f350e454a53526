/*
 * Stands in for Flutter's EventChannel (io.flutter.plugin.common): a named stream of events whose
 * handler is registered on the in-memory BinaryMessenger; the listening side hands in the EventSink.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler takes the channel's handler away. */
    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, @NonNull EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    /** Where the platform side sends the events of one subscription. */
    public interface EventSink {
        void success(@Nullable Object event);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void endOfStream();
    }
}
