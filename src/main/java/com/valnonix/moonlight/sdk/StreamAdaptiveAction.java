package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/**
 * StreamAdaptivePolicy.evaluate returns only HOLD or DEGRADE, never RECOVER.
 */
public enum StreamAdaptiveAction {
    HOLD,
    DEGRADE,
    RECOVER;

    private static final a_2<StreamAdaptiveAction> ENTRIES = c_2.c(values());

    @l_2
    public static a_2<StreamAdaptiveAction> getEntries() {
        return ENTRIES;
    }
}
