/*
 * Splits a unit count into chunks that fit in a short, passes each chunk to sender, and reports
 * whether any send succeeded.
 */
package com.valnonix.moonlight.flutter;

import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

public final class HighResolutionScrollAccumulatorKt {
  public static final boolean dispatchHighResolutionScroll(
    int units,
    Function1<? super Short, Boolean> sender
  ) {
    boolean sent = false;
    long remaining = units;
    while (remaining != 0) {
      short part = (short) RangesKt.coerceIn(remaining, Short.MIN_VALUE, Short.MAX_VALUE);
      // sender is called before the OR, so every chunk is still sent after a success. For example,
      // 70000 goes out as 32767, 32767 and 4466.
      sent = sender.invoke(part) || sent;
      remaining -= part;
    }
    return sent;
  }
}
