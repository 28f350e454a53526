/*
 * Creates producer entries; MoonlightFlutterController keeps one at a time and releases it itself.
 */
package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.NotNull;

public interface TextureRegistryAdapter {
    @NotNull
    SurfaceProducerEntryAdapter createSurfaceProducer();
}
