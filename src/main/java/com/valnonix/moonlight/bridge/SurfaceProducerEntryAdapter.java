package com.valnonix.moonlight.bridge;

import android.view.Surface;

import kk.l_2;
import kk.m_2;

/**
 * The controller re-reads getSurface on every available callback.
 */
public interface SurfaceProducerEntryAdapter {
    long getId();

    void setSize(int width, int height);

    @l_2
    Surface getSurface();

    void setCallback(@m_2 SurfaceProducerCallbackAdapter callback);

    void release();
}
