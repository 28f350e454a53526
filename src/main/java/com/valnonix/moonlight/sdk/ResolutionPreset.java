/*
 * Defines four stream resolution presets, each carrying a fixed width, height and short wire
 * string, and turns loose text back into a preset. The static parse forwards to Companion.parse,
 * which returns null for any text it does not know.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.text.StringsKt;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Common stream resolution presets. */
public enum ResolutionPreset {
    HD_720P(1280, 720, "720p"),
    FHD_1080P(1920, 1080, "1080p"),
    QHD_1440P(2560, 1440, "1440p"),
    UHD_4K(3840, 2160, "4k");

    private static final EnumEntries<ResolutionPreset> ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    public static final Companion Companion = new Companion();
    private final int width;
    private final int height;
    @NotNull
    private final String wireValue;

    ResolutionPreset(int width, int height, String wireValue) {
        this.width = width;
        this.height = height;
        this.wireValue = wireValue;
    }

    @NotNull
    public static EnumEntries<ResolutionPreset> getEntries() {
        return ENTRIES;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @NotNull
    public final String getWireValue() {
        return wireValue;
    }

    /** Lets Kotlin callers write ResolutionPreset.parse(value). */
    @Nullable
    public static ResolutionPreset parse(@Nullable String value) {
        return Companion.parse(value);
    }

    public static final class Companion {
        private Companion() {}

        @Nullable
        public final ResolutionPreset parse(@Nullable String value) {
            // Trims and lower-cases with Locale.US before matching, so " 1080P " gives FHD_1080P
            // and "4K" gives UHD_4K; null input gives null.
            String normalized = value == null ? null : StringsKt.trim(value).toString().toLowerCase(Locale.US);
            if (normalized == null) return null;

            // Bare "720", "1080" and "1440" are accepted, but a bare "2160" is not and gives null,
            // as does any other unlisted text.
            switch (normalized) {
                case "720":
                case "720p":
                    return HD_720P;
                case "1080":
                case "1080p":
                    return FHD_1080P;
                case "1440":
                case "1440p":
                    return QHD_1440P;
                case "4k":
                case "2160p":
                case "uhd":
                case "uhd4k":
                case "uhd-4k":
                case "uhd_4k":
                    return UHD_4K;
                default:
                    return null;
            }
        }
    }
}
