package com.valnonix.moonlight.bridge;

import com.valnonix.moonlight.sdk.ClearState;
import com.valnonix.moonlight.sdk.ListState;
import com.valnonix.moonlight.sdk.PairState;
import com.valnonix.moonlight.sdk.QuitState;
import com.valnonix.moonlight.sdk.SdkListener;
import com.valnonix.moonlight.sdk.StreamState;

import java.util.Map;

import kk.l_2;
import kk.m_2;

import lc.u1_2;

import md.m0_2;

import nc.m1_2;
import nc.n1_2;

/**
 * Forwards SDK callbacks to an event sink, each tagged with a type string and a payload keyed by
 * field name.
 */
public final class MoonlightEventDispatcher implements SdkListener {
    @m_2
    private final EventSinkAdapter sink;

    /**
     * sink may be null; every event is then dropped.
     */
    public MoonlightEventDispatcher(@m_2 EventSinkAdapter sink) {
        this.sink = sink;
    }

    /**
     * Each event carries the keys "type" and "payload". The type strings below and the payload
     * keys ("state", "host", "pin", "message", "app", "reason") are what the receiver matches on,
     * so renaming any of them changes what it sees.
     */
    private final void emit(String type, Map<String, ? extends Object> payload) {
        EventSinkAdapter eventSinkAdapter = this.sink;
        if (eventSinkAdapter == null) return;

        eventSinkAdapter.success(
            n1_2.W(
                u1_2.a("type", type),
                u1_2.a("payload", payload)
            )
        );
    }

    /**
     * States go out as the enum constant's name(), so renaming a constant changes the string sent.
     */
    @Override
    public void onPairState(@l_2 PairState state) {
        m0_2.p(state, "state");
        emit("pair_state", m1_2.k(u1_2.a("state", state.name())));
    }

    @Override
    public void onPairingPin(@l_2 String host, @l_2 String pin) {
        m0_2.p(host, "host");
        m0_2.p(pin, "pin");
        emit("pairing_pin", n1_2.W(u1_2.a("host", host), u1_2.a("pin", pin)));
    }

    @Override
    public void onListState(@l_2 ListState state) {
        m0_2.p(state, "state");
        emit("list_state", m1_2.k(u1_2.a("state", state.name())));
    }

    @Override
    public void onClearState(@l_2 ClearState state) {
        m0_2.p(state, "state");
        emit("clear_state", m1_2.k(u1_2.a("state", state.name())));
    }

    @Override
    public void onStreamState(@l_2 StreamState state) {
        m0_2.p(state, "state");
        emit("stream_state", m1_2.k(u1_2.a("state", state.name())));
    }

    @Override
    public void onQuitState(@l_2 QuitState state) {
        m0_2.p(state, "state");
        emit("quit_state", m1_2.k(u1_2.a("state", state.name())));
    }

    @Override
    public void onStdout(@l_2 String message) {
        m0_2.p(message, "message");
        emit("stdout", m1_2.k(u1_2.a("message", message)));
    }

    @Override
    public void onStderr(@l_2 String message) {
        m0_2.p(message, "message");
        emit("stderr", m1_2.k(u1_2.a("message", message)));
    }

    @Override
    public void onSessionStarted(@l_2 String app) {
        m0_2.p(app, "app");
        emit("session_started", m1_2.k(u1_2.a("app", app)));
    }

    @Override
    public void onSessionEnded(@l_2 String reason) {
        m0_2.p(reason, "reason");
        emit("session_ended", m1_2.k(u1_2.a("reason", reason)));
    }
}
