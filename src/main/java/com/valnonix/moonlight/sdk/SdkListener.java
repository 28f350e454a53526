/*
 * Ten callbacks cover stdout and stderr messages, state changes of stream, list, pair, quit and
 * clear requests, a host's pairing PIN, and session start and end. Implementers override only the
 * ones they need.
 */
package com.valnonix.moonlight.sdk;

import org.jetbrains.annotations.NotNull;

/** Observes streaming state, diagnostics and pairing prompts. Every callback is a no-op by default. */
public interface SdkListener {
    default void onStdout(@NotNull String message) {}
    default void onStderr(@NotNull String message) {}

    default void onStreamState(@NotNull StreamState state) {}
    default void onListState(@NotNull ListState state) {}
    default void onPairState(@NotNull PairState state) {}
    default void onPairingPin(@NotNull String host, @NotNull String pin) {}
    default void onSessionStarted(@NotNull String app) {}
    default void onSessionEnded(@NotNull String reason) {}
    default void onQuitState(@NotNull QuitState state) {}
    default void onClearState(@NotNull ClearState state) {}
}
