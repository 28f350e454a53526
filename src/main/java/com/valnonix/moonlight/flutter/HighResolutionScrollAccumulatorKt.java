package com.valnonix.moonlight.flutter;

import ld.l_2;

import vd.u_2;

public final class HighResolutionScrollAccumulatorKt {
  /**
   * Sends the units in 16-bit parts until nothing is left. Zero units sends nothing and returns
   * false.
   */
  public static final boolean dispatchHighResolutionScroll(
    int units,
    l_2<? super Short, Boolean> sender
  ) {
    boolean sent = false;
    long remaining = units;
    while (remaining != 0) {
      short part = (short) u_2.K(remaining, -32768L, 32767L);
      // The sender is called first, so every part is sent even after a failed one. The result is
      // true if any send succeeded.
      sent = sender.invoke(part) || sent;
      remaining -= part;
    }
    return sent;
  }
}
