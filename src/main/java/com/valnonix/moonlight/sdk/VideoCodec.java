package com.valnonix.moonlight.sdk;

import ad.a_2;
import ad.c_2;

import kk.l_2;

/**
 * getEntries returns the single ENTRIES instance built when the class is initialized.
 */
public enum VideoCodec {
    AUTO,
    H264,
    HEVC,
    AV1;

    private static final a_2<VideoCodec> ENTRIES = c_2.c(values());

    @l_2
    public static a_2<VideoCodec> getEntries() {
        return ENTRIES;
    }
}
