/*
 * Same clamping helpers as in MoonlightBridgeKt: toSafeShort(40000) gives 32767 and
 * toSafeShort(-40000) gives -32768, where a plain cast would wrap.
 */
package com.valnonix.moonlight.bridge;

import kotlin.ranges.RangesKt;

public final class MoonlightChannelHandlerKt {
    static final byte toSafeByte(int value) {
        return (byte) RangesKt.coerceIn(value, -128, 127);
    }

    static final short toSafeShort(int value) {
        return (short) RangesKt.coerceIn(value, -32768, 32767);
    }
}
