package com.valnonix.moonlight.bridge;

import ad.a_2;
import ad.c_2;

import kk.l_2;

public enum TouchpadEventPhase {
    DOWN,
    MOVE,
    UP,
    CANCEL;

    /**
     * Built once from values(); getEntries returns this same shared instance.
     */
    private static final a_2<TouchpadEventPhase> $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<TouchpadEventPhase> getEntries() {
        return $ENTRIES;
    }
}
