/*
 * Names the three outcomes an adaptive decision can carry, HOLD, DEGRADE and RECOVER, and builds
 * their entries list once.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum StreamAdaptiveAction {
    HOLD,
    DEGRADE,
    RECOVER;

    private static final EnumEntries<StreamAdaptiveAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<StreamAdaptiveAction> getEntries() {
        return ENTRIES;
    }
}
