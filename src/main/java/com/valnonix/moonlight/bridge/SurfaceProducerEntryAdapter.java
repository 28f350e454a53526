/*
 * One registered producer: an id for the display side, a size, the surface to draw into, an
 * optional callback, and release to unregister it. MoonlightFlutterController clears the callback
 * before calling release.
 */
package com.valnonix.moonlight.bridge;

import android.view.Surface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SurfaceProducerEntryAdapter {
    long getId();

    void setSize(int width, int height);

    @NotNull
    Surface getSurface();

    void setCallback(@Nullable SurfaceProducerCallbackAdapter callback);

    void release();
}
