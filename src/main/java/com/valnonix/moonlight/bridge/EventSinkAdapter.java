package com.valnonix.moonlight.bridge;

import kk.m_2;

/**
 * Receives each event built by MoonlightEventDispatcher.
 */
public interface EventSinkAdapter {
    void success(@m_2 Object data);
}
