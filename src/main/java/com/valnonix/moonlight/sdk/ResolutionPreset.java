package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import ae.p0_2;

import java.util.Locale;

import kk.l_2;
import kk.m_2;

import md.x_2;

/** Common stream resolution presets. */
public enum ResolutionPreset {
    /**
     * Each wire value is accepted by parse, so parse(p.getWireValue()) returns p for every preset.
     */
    HD_720P(1280, 720, "720p"),
    FHD_1080P(1920, 1080, "1080p"),
    QHD_1440P(2560, 1440, "1440p"),
    UHD_4K(3840, 2160, "4k");

    private static final a_2 $ENTRIES = c_2.c(values());
    @l_2
    public static final Companion Companion = new Companion(null);
    private final int width;
    private final int height;
    @l_2
    private final String wireValue;

    ResolutionPreset(int width, int height, String wireValue) {
        this.width = width;
        this.height = height;
        this.wireValue = wireValue;
    }

    @l_2
    public static a_2<ResolutionPreset> getEntries() {
        return $ENTRIES;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @l_2
    public final String getWireValue() {
        return wireValue;
    }

    public static final class Companion {
        public Companion(x_2 marker) {
            this();
        }

        private Companion() {}

        @m_2
        public final ResolutionPreset parse(@m_2 String value) {
            // A null input gives null. Lower-casing with Locale.US makes "4K", "UHD" and "1080P"
            // match under any default locale.
            String normalized = value == null ? null : p0_2.b6(value).toString().toLowerCase(Locale.US);
            if (normalized == null) return null;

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
                // Unrecognised tokens such as "2k" give null rather than a fallback preset, so
                // callers must handle null.
                default:
                    return null;
            }
        }
    }
}
