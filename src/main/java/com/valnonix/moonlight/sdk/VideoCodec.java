/*
 * Lists the codec choices, AUTO first and then three concrete codecs, with a cached entries list
 * returned by getEntries.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum VideoCodec {
    AUTO,
    H264,
    HEVC,
    AV1;

    private static final EnumEntries<VideoCodec> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<VideoCodec> getEntries() {
        return ENTRIES;
    }
}
