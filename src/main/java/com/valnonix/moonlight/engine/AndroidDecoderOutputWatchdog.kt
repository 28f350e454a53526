package com.valnonix.moonlight.engine

/**
 * Notices a decoder that keeps taking picture data but gives no output: true once input has kept
 * arriving for 3000 ms since the last output (or reset) with no decoded frame in between.
 */
internal class AndroidDecoderOutputWatchdog {
    private var firstInputWithoutOutputMs = NONE
    private var lastInputMs = NONE

    @Synchronized
    fun recordInput(nowMs: Long) {
        if (firstInputWithoutOutputMs == NONE) {
            firstInputWithoutOutputMs = nowMs
        }
        lastInputMs = nowMs
    }

    @Synchronized
    fun recordOutput() {
        firstInputWithoutOutputMs = NONE
        lastInputMs = NONE
    }

    /** Input that stopped arriving (a paused host) is not a stalled decoder. */
    @Synchronized
    fun shouldRestart(nowMs: Long): Boolean {
        if (firstInputWithoutOutputMs == NONE) {
            return false
        }
        return nowMs - firstInputWithoutOutputMs >= OUTPUT_TIMEOUT_MS && nowMs - lastInputMs < OUTPUT_TIMEOUT_MS
    }

    fun reset() {
        recordOutput()
    }

    private companion object {
        const val NONE = -1L
        const val OUTPUT_TIMEOUT_MS = 3_000L
    }
}
