/*
 * Enumerates the five states of a list request: idle, seeking the host, fetching apps, then
 * success or failure; getEntries returns the entries cached once from values().
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Describes the progress of a list request. */
public enum ListState {
    IDLE,
    SEEKING_HOST,
    FETCHING_APPS,
    SUCCEEDED,
    FAILED;

    private static final EnumEntries<ListState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ListState> getEntries() {
        return ENTRIES;
    }
}
