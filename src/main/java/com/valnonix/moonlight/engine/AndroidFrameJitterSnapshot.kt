/*
 * Summarizes frame jitter as a sample count with average and maximum nanoseconds.
 */
package com.valnonix.moonlight.engine

internal data class AndroidFrameJitterSnapshot(
    val sampleCount: Int,
    val averageJitterNanos: Long,
    val maxJitterNanos: Long,
)
