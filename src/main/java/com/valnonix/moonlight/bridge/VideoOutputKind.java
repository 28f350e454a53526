/*
 * Which output the bridge renders video into: nothing, a plain surface, or a producer surface. The
 * controller checks for SURFACE_PRODUCER before it detaches or parks.
 */
package com.valnonix.moonlight.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum VideoOutputKind {
    NONE,
    SURFACE,
    SURFACE_PRODUCER;

    private static final EnumEntries<VideoOutputKind> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<VideoOutputKind> getEntries() {
        return ENTRIES;
    }
}
