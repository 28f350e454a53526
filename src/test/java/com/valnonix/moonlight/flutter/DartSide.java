package com.valnonix.moonlight.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the Dart app over an engine's messenger: calls on "moonlight_sdk/methods" (or another
 * channel) and waits for the reply, and keeps the events of "moonlight_sdk/events". Replies and events are posted to the
 * main looper, which it runs while waiting.
 */
public final class DartSide {
    /** A reply of result.error. */
    public record Error(String code, String message, Object details) {}

    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final BinaryMessenger messenger;

    public DartSide(BinaryMessenger messenger, Consumer<Object> onEvent) {
        this.messenger = messenger;
        messenger.listen("moonlight_sdk/events", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); onEvent.accept(event); }
            @Override public void error(String code, String message, Object details) {}
            @Override public void endOfStream() {}
        });
    }

    /** The reply's value, or an {@link Error}. */
    public Object call(String method, Object args) {
        return call("moonlight_sdk/methods", method, args);
    }

    /** The reply to a call on another channel. */
    public Object call(String channel, String method, Object args) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        messenger.invokeMethod(channel, method, args, new MethodChannel.Result() {
            @Override public void success(Object value) { reply.set(new Object[]{value}); }
            @Override public void error(String code, String message, Object details) {
                reply.set(new Object[]{new Error(code, message, details)});
            }
            @Override public void notImplemented() { reply.set(new Object[]{new Error("notImplemented", null, null)}); }
        });
        await(() -> reply.get() != null, 30_000);
        return reply.get()[0];
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the main looper for ms milliseconds. */
    public static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Waits for an event of this type whose payload holds key=value (any value when null). */
    public Object awaitEvent(String type, String key, Object value) {
        AtomicReference<Object> found = new AtomicReference<>();
        await(() -> {
            for (Object e : events) {
                java.util.Map<?, ?> m = (java.util.Map<?, ?>) e;
                java.util.Map<?, ?> p = (java.util.Map<?, ?>) m.get("payload");
                if (type.equals(m.get("type")) && (key == null || value.equals(p.get(key)))) { found.set(e); return true; }
            }
            return false;
        }, 10_000);
        return found.get();
    }
}
