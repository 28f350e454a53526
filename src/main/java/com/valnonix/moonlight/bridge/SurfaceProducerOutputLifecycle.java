/*
 * Tracks whether output currently points at a parking surface, and releases that surface once
 * output moves elsewhere. Attaching a real surface or clearing output switches the target first
 * and then releases any parking surface, so the parking surface is not freed while it is still the
 * output. Parking acquires a surface, marks it active and switches output to it.
 */
package com.valnonix.moonlight.bridge;

import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class SurfaceProducerOutputLifecycle<T> {

    @NotNull
    private final ParkingSurfaceProvider<T> parkingSurfaceProvider;
    @NotNull
    private final Function1<? super T, Unit> switchOutputSurface;
    private boolean parkingSurfaceActive;

    public SurfaceProducerOutputLifecycle(
        @NotNull ParkingSurfaceProvider<T> parkingSurfaceProvider,
        @NotNull Function1<? super T, Unit> switchOutputSurface
    ) {
        Intrinsics.checkNotNullParameter(parkingSurfaceProvider, "parkingSurfaceProvider");
        Intrinsics.checkNotNullParameter(switchOutputSurface, "switchOutputSurface");
        this.parkingSurfaceProvider = parkingSurfaceProvider;
        this.switchOutputSurface = switchOutputSurface;
    }

    public final void attachProducerSurface(T surface) {
        switchOutputSurface.invoke(surface);
        releaseParkingSurfaceIfActive();
    }

    public final void parkProducerOutput(int width, int height) {
        // Sizes are clamped to at least 1 here as well, so parkProducerOutput(0, 0) requests 1x1.
        T surface = parkingSurfaceProvider.acquire(RangesKt.coerceAtLeast(width, 1), RangesKt.coerceAtLeast(height, 1));
        parkingSurfaceActive = true;
        switchOutputSurface.invoke(surface);
    }

    public final void clearOutput() {
        switchOutputSurface.invoke(null);
        releaseParkingSurfaceIfActive();
    }

    private final void releaseParkingSurfaceIfActive() {
        // The flag means the provider is released once per parking: a second attach or clear after
        // parking leaves the provider alone.
        if (!parkingSurfaceActive) return;
        parkingSurfaceActive = false;
        parkingSurfaceProvider.release();
    }
}
