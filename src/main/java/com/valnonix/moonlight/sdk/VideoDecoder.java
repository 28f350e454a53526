/*
 * Lists the decoder choices AUTO, SOFTWARE and HARDWARE, with an entries list built once from
 * values() and returned by getEntries.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum VideoDecoder {
    AUTO,
    SOFTWARE,
    HARDWARE;

    private static final EnumEntries<VideoDecoder> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<VideoDecoder> getEntries() {
        return ENTRIES;
    }
}
