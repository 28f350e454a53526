/*
 * Declares nine stream states in order from IDLE to FAILED, so ordinal() follows that order;
 * getEntries returns a list built once when the class loads.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum StreamState {
    IDLE,
    SEEKING_HOST,
    FETCHING_APPS,
    STARTING_SESSION,
    RECOVERING,
    STREAMING,
    STOPPING,
    ENDED,
    FAILED;

    private static final EnumEntries<StreamState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<StreamState> getEntries() {
        return ENTRIES;
    }
}
