/*
 * Turns SDK listener callbacks into flat maps for an event sink. Each callback wraps its data in a
 * map holding a type string and a payload map, then hands that map to the sink. State enums are
 * sent by name and strings as they are. With a null sink, every callback does nothing, so a
 * dispatcher built without a sink drops all events.
 */
package com.valnonix.moonlight.bridge;

import com.valnonix.moonlight.sdk.ClearState;
import com.valnonix.moonlight.sdk.ListState;
import com.valnonix.moonlight.sdk.PairState;
import com.valnonix.moonlight.sdk.QuitState;
import com.valnonix.moonlight.sdk.SdkListener;
import com.valnonix.moonlight.sdk.StreamState;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.TuplesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

public final class MoonlightEventDispatcher implements SdkListener {
    @Nullable
    private final EventSinkAdapter sink;

    public MoonlightEventDispatcher(@Nullable EventSinkAdapter sink) {
        this.sink = sink;
    }

    /**
     * Builds the envelope {type, payload}; for example, onPairingPin("pc", "1234") sends {type:
     * pairing_pin, payload: {host: pc, pin: 1234}}.
     */
    private final void emit(String type, Map<String, ? extends Object> payload) {
        EventSinkAdapter eventSinkAdapter = this.sink;
        // With no sink the event is dropped before its map is built.
        if (eventSinkAdapter == null) return;

        eventSinkAdapter.success(
            MapsKt.mapOf(
                TuplesKt.to("type", type),
                TuplesKt.to("payload", payload)
            )
        );
    }

    @Override
    public void onPairState(@NotNull PairState state) {
        // Each callback throws on a null argument before emitting, so the sink never receives a
        // null field.
        Intrinsics.checkNotNullParameter(state, "state");
        // The enum's name() is sent, so renaming a PairState constant changes the string that
        // receivers match on.
        emit("pair_state", MapsKt.mapOf(TuplesKt.to("state", state.name())));
    }

    @Override
    public void onPairingPin(@NotNull String host, @NotNull String pin) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(pin, "pin");
        emit("pairing_pin", MapsKt.mapOf(TuplesKt.to("host", host), TuplesKt.to("pin", pin)));
    }

    @Override
    public void onListState(@NotNull ListState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        emit("list_state", MapsKt.mapOf(TuplesKt.to("state", state.name())));
    }

    @Override
    public void onClearState(@NotNull ClearState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        emit("clear_state", MapsKt.mapOf(TuplesKt.to("state", state.name())));
    }

    @Override
    public void onStreamState(@NotNull StreamState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        emit("stream_state", MapsKt.mapOf(TuplesKt.to("state", state.name())));
    }

    @Override
    public void onQuitState(@NotNull QuitState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        emit("quit_state", MapsKt.mapOf(TuplesKt.to("state", state.name())));
    }

    @Override
    public void onStdout(@NotNull String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // stdout and stderr differ only in their type string; both carry the text under the key
        // message.
        emit("stdout", MapsKt.mapOf(TuplesKt.to("message", message)));
    }

    @Override
    public void onStderr(@NotNull String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        emit("stderr", MapsKt.mapOf(TuplesKt.to("message", message)));
    }

    @Override
    public void onSessionStarted(@NotNull String app) {
        Intrinsics.checkNotNullParameter(app, "app");
        emit("session_started", MapsKt.mapOf(TuplesKt.to("app", app)));
    }

    @Override
    public void onSessionEnded(@NotNull String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        // Session start carries the app and session end carries the reason, each under its own
        // key.
        emit("session_ended", MapsKt.mapOf(TuplesKt.to("reason", reason)));
    }
}
