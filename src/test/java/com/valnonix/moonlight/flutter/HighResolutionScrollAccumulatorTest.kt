/*
 * Checks that HighResolutionScrollAccumulator turns fractional scroll amounts into whole steps,
 * keeps the signed leftover across calls and clamps results to the short range.
 */
package com.valnonix.moonlight.flutter

import org.junit.Assert.assertEquals
import org.junit.Test

class HighResolutionScrollAccumulatorTest {
  @Test fun fractionsCarryWithTheirSignAndBadInputKeepsTheRemainder() {
    val up = HighResolutionScrollAccumulator()
    assertEquals(listOf(0, 0, 1), List(3) { up.consume(0.004f) })
    // The numbers fit each 0.004 adding 0.48: 0.48, 0.96, then 1.44 yields 1 and keeps 0.44.
    assertEquals(0.44, up.remainder, 1e-3)
    assertEquals(0, up.consume(Float.NaN) + up.consume(Float.POSITIVE_INFINITY) + up.consume(0f))
    assertEquals(0.44, up.remainder, 1e-3)
    val down = HighResolutionScrollAccumulator()
    assertEquals(listOf(0, 0, -1), List(3) { down.consume(-0.004f) })
  }

  @Test fun largeAmountsStopAtTheShortRange() {
    assertEquals(32767, HighResolutionScrollAccumulator().consume(1000f))
    assertEquals(-32768, HighResolutionScrollAccumulator().consume(-1000f))
  }
}
