package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/** Describes the progress of a list request. */
public enum ListState {
    IDLE,
    SEEKING_HOST,
    FETCHING_APPS,
    SUCCEEDED,
    FAILED;

    /**
     * Created once at class load, so its order always matches the declaration order above.
     */
    private static final a_2 $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<ListState> getEntries() {
        return $ENTRIES;
    }
}
