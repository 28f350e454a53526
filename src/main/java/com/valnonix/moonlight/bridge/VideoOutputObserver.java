/*
 * Listener for video output state changes; the default body ignores them, so implementers override
 * it only where they need it.
 */
package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.NotNull;

public interface VideoOutputObserver {
    default void onVideoOutputStateChanged(@NotNull VideoOutputState state) {
    }
}
