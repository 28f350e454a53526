package com.valnonix.moonlight.bridge;

import kk.l_2;

/**
 * Each call makes a new producer; the controller releases the old one first.
 */
public interface TextureRegistryAdapter {
    @l_2
    SurfaceProducerEntryAdapter createSurfaceProducer();
}
