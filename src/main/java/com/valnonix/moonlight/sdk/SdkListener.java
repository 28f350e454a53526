package com.valnonix.moonlight.sdk;

import kk.l_2;

/** Observes streaming state, diagnostics and pairing prompts. */
public interface SdkListener {
    void onStdout(@l_2 String message);
    void onStderr(@l_2 String message);

    void onStreamState(@l_2 StreamState state);
    void onListState(@l_2 ListState state);
    void onPairState(@l_2 PairState state);
    /**
     * Supplies the host being paired and the PIN that goes with it.
     */
    void onPairingPin(@l_2 String host, @l_2 String pin);
    void onSessionStarted(@l_2 String app);
    void onSessionEnded(@l_2 String reason);
    void onQuitState(@l_2 QuitState state);
    void onClearState(@l_2 ClearState state);

    /** No-op default implementations of every callback. */
    final class DefaultImpls {
        public static void onStdout(@l_2 SdkListener listener, @l_2 String message) {}
        public static void onStderr(@l_2 SdkListener listener, @l_2 String message) {}

        public static void onStreamState(@l_2 SdkListener listener, @l_2 StreamState state) {}
        public static void onListState(@l_2 SdkListener listener, @l_2 ListState state) {}
        public static void onPairState(@l_2 SdkListener listener, @l_2 PairState state) {}
        public static void onPairingPin(@l_2 SdkListener listener, @l_2 String host, @l_2 String pin) {}
        public static void onSessionStarted(@l_2 SdkListener listener, @l_2 String app) {}
        public static void onSessionEnded(@l_2 SdkListener listener, @l_2 String reason) {}
        public static void onQuitState(@l_2 SdkListener listener, @l_2 QuitState state) {}
        public static void onClearState(@l_2 SdkListener listener, @l_2 ClearState state) {}
    }
}
