/*
 * Supplies a temporary output of a requested size; release frees what acquire created.
 */
package com.valnonix.moonlight.bridge;

public interface ParkingSurfaceProvider<T> {
    T acquire(int width, int height);

    void release();
}
