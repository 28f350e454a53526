package com.valnonix.moonlight.flutter;

import kotlin.ranges.RangesKt;

public final class MoonlightSurfaceViewOutputKt {
  /**
   * The same string must be used wherever this platform view type is registered or requested.
   */
  public static final String SURFACE_VIEW_TYPE = "moonlight_sdk/surface_view";
  private static final byte SURFACE_LEFT_MOUSE_BUTTON = 1;
  private static final byte SURFACE_MIDDLE_MOUSE_BUTTON = 2;
  private static final byte SURFACE_RIGHT_MOUSE_BUTTON = 3;
  static final short toSafeShort(int value) {
    return (short)RangesKt.coerceIn(value, -32768, 32767);
  }
}
