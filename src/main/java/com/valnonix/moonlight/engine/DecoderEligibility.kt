/*
 * Pairs a candidate of any type with three separate boolean check results.
 */
package com.valnonix.moonlight.engine

data class DecoderEligibility<T>(
    val candidate: T,
    val meetsPerformanceTarget: Boolean,
    val codecAllowed: Boolean,
    val supportsRequiredProfile: Boolean,
)
