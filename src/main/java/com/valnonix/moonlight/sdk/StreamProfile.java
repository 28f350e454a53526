package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/**
 * getEntries returns the single ENTRIES instance built when the class is initialized.
 */
public enum StreamProfile {
    CUSTOM,
    ESPORTS_LAN,
    WAN_BALANCED,
    WEAK_NETWORK,
    QUALITY_LAN;

    private static final a_2<StreamProfile> ENTRIES = c_2.c(values());

    @l_2
    public static a_2<StreamProfile> getEntries() {
        return ENTRIES;
    }
}
