/*
 * Holds one measured interval between frames, in nanoseconds.
 */
package com.valnonix.moonlight.engine

internal data class AndroidFrameIntervalSample(
    val intervalNanos: Long,
)
