package com.valnonix.moonlight.sdk;

/**
 * Any implementing type can be handed to VideoOutputAware.
 */
public interface VideoOutputTarget {
    /** Told when the host switches HDR on or off; targets that do not care ignore it. */
    default void onHdrModeChanged(boolean enabled) {
    }
}
