package com.valnonix.moonlight.sdk;

import org.jetbrains.annotations.NotNull;

/** Observes streaming state, diagnostics and pairing prompts. */
public interface SdkListener {
    void onStdout(@NotNull String message);
    void onStderr(@NotNull String message);

    void onStreamState(@NotNull StreamState state);
    void onListState(@NotNull ListState state);
    void onPairState(@NotNull PairState state);
    /**
     * Supplies the host being paired and the PIN that goes with it.
     */
    void onPairingPin(@NotNull String host, @NotNull String pin);
    void onSessionStarted(@NotNull String app);
    void onSessionEnded(@NotNull String reason);
    void onQuitState(@NotNull QuitState state);
    void onClearState(@NotNull ClearState state);

    /** No-op default implementations of every callback. */
    final class DefaultImpls {
        public static void onStdout(@NotNull SdkListener listener, @NotNull String message) {}
        public static void onStderr(@NotNull SdkListener listener, @NotNull String message) {}

        public static void onStreamState(@NotNull SdkListener listener, @NotNull StreamState state) {}
        public static void onListState(@NotNull SdkListener listener, @NotNull ListState state) {}
        public static void onPairState(@NotNull SdkListener listener, @NotNull PairState state) {}
        public static void onPairingPin(@NotNull SdkListener listener, @NotNull String host, @NotNull String pin) {}
        public static void onSessionStarted(@NotNull SdkListener listener, @NotNull String app) {}
        public static void onSessionEnded(@NotNull SdkListener listener, @NotNull String reason) {}
        public static void onQuitState(@NotNull SdkListener listener, @NotNull QuitState state) {}
        public static void onClearState(@NotNull SdkListener listener, @NotNull ClearState state) {}
    }
}
