package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/** Describes the lifecycle of a stream quit request. */
public enum QuitState {
    IDLE,
    SENDING,
    SUCCEEDED,
    FAILED;

    /**
     * Built once from values(); getEntries returns that same object on every call.
     */
    private static final a_2 $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<QuitState> getEntries() {
        return $ENTRIES;
    }
}
