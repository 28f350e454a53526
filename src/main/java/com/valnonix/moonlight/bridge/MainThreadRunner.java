package com.valnonix.moonlight.bridge;

import kk.l_2;

import ld.a_2;

/**
 * Returns the block's value, which createVideoTexture uses for the texture id.
 */
public interface MainThreadRunner {
    <T> T run(@l_2 a_2<? extends T> block);
}
