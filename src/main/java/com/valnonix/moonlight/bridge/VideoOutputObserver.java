package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public interface VideoOutputObserver {
    void onVideoOutputStateChanged(@NotNull VideoOutputState state);

    final class DefaultImpls {
        /**
         * By default the new state leads to no action.
         */
        public static void onVideoOutputStateChanged(@NotNull VideoOutputObserver this_, @NotNull VideoOutputState state) {
            Intrinsics.checkNotNullParameter(state, "state");
        }
    }
}
