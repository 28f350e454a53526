/*
 * Declares five stream profile constants, starting with CUSTOM, and caches their entries list once
 * from values() for getEntries.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum StreamProfile {
    CUSTOM,
    ESPORTS_LAN,
    WAN_BALANCED,
    WEAK_NETWORK,
    QUALITY_LAN;

    private static final EnumEntries<StreamProfile> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<StreamProfile> getEntries() {
        return ENTRIES;
    }
}
