/*
 * Phases of a touchpad gesture, from first contact through moves to lift or cancellation; ENTRIES
 * caches the constants in declaration order for getEntries.
 */
package com.valnonix.moonlight.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum TouchpadEventPhase {
    DOWN,
    MOVE,
    UP,
    CANCEL;

    private static final EnumEntries<TouchpadEventPhase> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TouchpadEventPhase> getEntries() {
        return ENTRIES;
    }
}
