/*
 * Shared constants for the surface platform view: its Flutter view type id, the mouse button
 * codes, and a helper that clamps ints into the short range, for example turning 40000 into 32767.
 */
package com.valnonix.moonlight.flutter;

import kotlin.ranges.RangesKt;

public final class MoonlightSurfaceViewOutputKt {
  public static final String SURFACE_VIEW_TYPE = "moonlight_sdk/surface_view";
  static final byte SURFACE_LEFT_MOUSE_BUTTON = 1;
  static final byte SURFACE_MIDDLE_MOUSE_BUTTON = 2;
  static final byte SURFACE_RIGHT_MOUSE_BUTTON = 3;
  static final short toSafeShort(int value) {
    return (short)RangesKt.coerceIn(value, Short.MIN_VALUE, Short.MAX_VALUE);
  }
}
