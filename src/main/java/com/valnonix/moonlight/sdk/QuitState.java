/*
 * Enumerates the four states of a quit request: idle, sending, then success or failure; getEntries
 * returns the entries cached once from values().
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Describes the lifecycle of a stream quit request. */
public enum QuitState {
    IDLE,
    SENDING,
    SUCCEEDED,
    FAILED;

    private static final EnumEntries<QuitState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<QuitState> getEntries() {
        return ENTRIES;
    }
}
