/*
 * Signals when a producer surface becomes available and when it must be cleaned up.
 */
package com.valnonix.moonlight.bridge;

public interface SurfaceProducerCallbackAdapter {
    void onSurfaceAvailable();

    void onSurfaceCleanup();
}
