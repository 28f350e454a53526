package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/** Selects how pointer input is sent to the host. */
public enum MouseMode {
    ABSOLUTE,
    RELATIVE,
    TOUCHPAD;

    /**
     * Built once from values(); getEntries returns that same object on every call.
     */
    private static final a_2 $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<MouseMode> getEntries() {
        return $ENTRIES;
    }
}
