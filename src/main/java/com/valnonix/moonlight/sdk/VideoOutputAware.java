/*
 * Lets a component be handed an output target, or null, through one setter.
 */
package com.valnonix.moonlight.sdk;

import org.jetbrains.annotations.Nullable;

public interface VideoOutputAware {
    void setVideoOutputTarget(@Nullable VideoOutputTarget videoOutputTarget);
}
