/*
 * Receives each event map that MoonlightEventDispatcher builds, one call per event.
 */
package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.Nullable;

public interface EventSinkAdapter {
    void success(@Nullable Object data);
}
