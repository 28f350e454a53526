package com.valnonix.moonlight.bridge;

import vd.u_2;

/**
 * Bounds match the target type: -128..127 for byte, -32768..32767 for short.
 */
public final class MoonlightBridgeKt {
    static final byte toSafeByte(int value) {
        return (byte) u_2.I(value, -128, 127);
    }

    static final short toSafeShort(int value) {
        return (short) u_2.I(value, -32768, 32767);
    }
}
