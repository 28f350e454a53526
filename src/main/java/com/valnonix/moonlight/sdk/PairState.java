package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/** Describes the lifecycle of a host pairing request. */
public enum PairState {
    IDLE,
    SEEKING_HOST,
    PAIRING,
    PERSISTING,
    SUCCEEDED,
    FAILED;

    /**
     * Built once from values(); getEntries returns that same object on every call, in declaration
     * order.
     */
    private static final a_2 $ENTRIES = c_2.c(values());

    @l_2
    public static a_2<PairState> getEntries() {
        return $ENTRIES;
    }
}
