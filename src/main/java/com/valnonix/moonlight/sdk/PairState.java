/*
 * Enumerates the six states of a pairing request: idle, seeking the host, pairing, persisting,
 * then success or failure; getEntries returns the cached entries.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Describes the lifecycle of a host pairing request. */
public enum PairState {
    IDLE,
    SEEKING_HOST,
    PAIRING,
    PERSISTING,
    SUCCEEDED,
    FAILED;

    private static final EnumEntries<PairState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<PairState> getEntries() {
        return ENTRIES;
    }
}
