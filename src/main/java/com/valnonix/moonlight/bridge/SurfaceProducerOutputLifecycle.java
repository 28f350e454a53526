package com.valnonix.moonlight.bridge;

import kk.l_2;

import lc.t2_2;

import md.m0_2;

import vd.u_2;

/**
 * Moves output between a producer surface and a parking surface; the parking surface is released
 * only after output has moved off it.
 */
public final class SurfaceProducerOutputLifecycle<T> {

    @l_2
    private final ParkingSurfaceProvider<T> parkingSurfaceProvider;
    @l_2
    private final ld.l_2<T, t2_2> switchOutputSurface;
    private boolean parkingSurfaceActive;

    public SurfaceProducerOutputLifecycle(
        @l_2 ParkingSurfaceProvider<T> parkingSurfaceProvider,
        @l_2 ld.l_2<? super T, t2_2> switchOutputSurface
    ) {
        m0_2.p(parkingSurfaceProvider, "parkingSurfaceProvider");
        m0_2.p(switchOutputSurface, "switchOutputSurface");
        this.parkingSurfaceProvider = parkingSurfaceProvider;
        this.switchOutputSurface = (ld.l_2<T, t2_2>) switchOutputSurface;
    }

    /**
     * The switch comes first, so output never points at a released parking surface.
     */
    public final void attachProducerSurface(T surface) {
        switchOutputSurface.invoke(surface);
        releaseParkingSurfaceIfActive();
    }

    public final void parkProducerOutput(int width, int height) {
        T surface = parkingSurfaceProvider.acquire(u_2.u(width, 1), u_2.u(height, 1));
        // Setting the flag lets a later attach or clear release the parking surface.
        parkingSurfaceActive = true;
        switchOutputSurface.invoke(surface);
    }

    public final void clearOutput() {
        switchOutputSurface.invoke(null);
        releaseParkingSurfaceIfActive();
    }

    private final void releaseParkingSurfaceIfActive() {
        if (!parkingSurfaceActive) return;
        parkingSurfaceActive = false;
        parkingSurfaceProvider.release();
    }
}
