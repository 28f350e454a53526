package com.valnonix.moonlight.bridge;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/**
 * Only SURFACE_PRODUCER output is detached by the controller.
 */
public enum VideoOutputKind {
    NONE,
    SURFACE,
    SURFACE_PRODUCER;

    private static final a_2<VideoOutputKind> $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<VideoOutputKind> getEntries() {
        return $ENTRIES;
    }
}
