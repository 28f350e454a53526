/*
 * Turns fractional scroll amounts into whole wheel units and carries the leftover fraction into
 * the next call, so small scrolls add up over time.
 */
package com.valnonix.moonlight.flutter;

import kotlin.ranges.RangesKt;

public final class HighResolutionScrollAccumulator {
  private final double unitsPerDetent;
  private double remainder;

  public HighResolutionScrollAccumulator() {
    this(WHEEL_DELTA);
  }

  public HighResolutionScrollAccumulator(double unitsPerDetent) {
    this.unitsPerDetent = unitsPerDetent;
  }
  public final int consume(float rawAmount) {
    // Returns 0 for NaN, infinite or zero input and leaves the remainder untouched.
    if (Float.isNaN(rawAmount) || Float.isInfinite(rawAmount) || rawAmount == 0.0f) {
      return 0;
    }
    // Keep the scaled amount within the signed 16-bit range
    double clamped = RangesKt.coerceIn(rawAmount, Short.MIN_VALUE / unitsPerDetent, Short.MAX_VALUE / unitsPerDetent);
    double amount = clamped * unitsPerDetent + remainder;
    // Truncates toward zero, so the remainder keeps the sign of the amount. For example, a raw
    // -0.005 gives about -0.6, which returns 0 and carries the -0.6 forward.
    int whole = (int) (amount < 0 ? Math.ceil(amount) : Math.floor(amount));
    remainder = amount - whole;
    return whole;
  }
  public final double getRemainder() {
    return remainder;
  }
  public final void reset() {
    remainder = 0.0;
  }
  public static final double WHEEL_DELTA = 120.0;
}
