package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Selects how pointer input is sent to the host. */
public enum MouseMode {
    ABSOLUTE,
    RELATIVE,
    TOUCHPAD;

    /**
     * Built once from values(); getEntries returns that same object on every call.
     */
    private static final EnumEntries<MouseMode> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<MouseMode> getEntries() {
        return ENTRIES;
    }
}
