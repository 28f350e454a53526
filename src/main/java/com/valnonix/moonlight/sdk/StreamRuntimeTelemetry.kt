/*
 * Turns streaming frame counters and timing readings into one immutable record, built either from
 * a loosely keyed stats map or from a typed PerformanceStatsPayload. The map path derives lookup
 * roots with telemetryRoots, then reads each field under several alternative key names. Callers
 * can subtract an earlier snapshot with counterDeltaFrom to get per-interval counts, then read
 * client and network drop ratios against observedVideoFrames.
 */
package com.valnonix.moonlight.sdk

import com.valnonix.moonlight.sdk.StreamAdaptivePolicyKt.booleanAny
import com.valnonix.moonlight.sdk.StreamAdaptivePolicyKt.doubleAny
import com.valnonix.moonlight.sdk.StreamAdaptivePolicyKt.intAny
import com.valnonix.moonlight.sdk.StreamAdaptivePolicyKt.longAny
import com.valnonix.moonlight.sdk.StreamAdaptivePolicyKt.telemetryRoots

/**
 * Frame fields hold cumulative counts, or per-interval counts after counterDeltaFrom; the nullable
 * timing and FEC fields default to null.
 */
data class StreamRuntimeTelemetry(
    val active: Boolean = true,
    val submittedFrames: Long = 0,
    val renderedFrames: Long = 0,
    val networkDroppedFrames: Long = 0,
    val lateDroppedFrames: Long = 0,
    val backpressureDroppedFrames: Long = 0,
    val staleDroppedFrames: Long = 0,
    val estimatedRttMs: Int? = null,
    val estimatedRttVarianceMs: Int? = null,
    val averageFrameIntervalJitterMs: Double? = null,
    val maxFrameIntervalJitterMs: Double? = null,
    val renderQueueLatencyMs: Double? = null,
    val fecRepairPercent: Int? = null
) {
    /**
     * Takes the larger of frames submitted and frames accounted for by rendering or any drop, so
     * extra drops still enlarge the denominator; e.g. submitted 100, rendered 90 and 15 dropped
     * gives 105.
     */
    val observedVideoFrames: Long
        get() = maxOf(
            submittedFrames,
            renderedFrames + networkDroppedFrames + lateDroppedFrames + backpressureDroppedFrames + staleDroppedFrames
        )

    val totalDroppedFrames: Long
        get() = networkDroppedFrames + lateDroppedFrames + backpressureDroppedFrames + staleDroppedFrames

    /**
     * Only the six frame counters are differenced; active, RTT, jitter, queue latency and FEC are
     * kept from this snapshot, and a null previous returns this unchanged. Example: rendered 500
     * now against 450 before gives 50, against 600 before gives 0.
     */
    fun counterDeltaFrom(previous: StreamRuntimeTelemetry?): StreamRuntimeTelemetry {
        if (previous == null) return this
        return copy(
            submittedFrames = counterDelta(submittedFrames, previous.submittedFrames),
            renderedFrames = counterDelta(renderedFrames, previous.renderedFrames),
            networkDroppedFrames = counterDelta(networkDroppedFrames, previous.networkDroppedFrames),
            lateDroppedFrames = counterDelta(lateDroppedFrames, previous.lateDroppedFrames),
            backpressureDroppedFrames = counterDelta(backpressureDroppedFrames, previous.backpressureDroppedFrames),
            staleDroppedFrames = counterDelta(staleDroppedFrames, previous.staleDroppedFrames)
        )
    }

    /**
     * Sums every drop category except network drops; e.g. 3 late, 1 backpressure and 1 stale over
     * 100 observed frames gives 0.05.
     */
    fun clientDropRatio(): Double {
        return dropRatio(lateDroppedFrames + backpressureDroppedFrames + staleDroppedFrames)
    }

    fun networkDropRatio(): Double {
        return dropRatio(networkDroppedFrames)
    }

    /**
     * Returns 0.0 when nothing was observed rather than dividing by zero; because the denominator
     * is at least the sum of all drop counters, non-negative counters keep the result between 0
     * and 1.
     */
    private fun dropRatio(value: Long): Double {
        return if (observedVideoFrames > 0L) value.toDouble() / observedVideoFrames.toDouble() else 0.0
    }

    // A counter that went backwards (e.g. after a reset) yields zero instead of a negative delta.
    private fun counterDelta(current: Long, previous: Long): Long {
        return if (current >= previous) current - previous else 0L
    }

    companion object {
        /**
         * Frame counters always come back as plain longs, while RTT, jitter, latency and FEC
         * fields stay null when the lookup helpers yield nothing.
         */
        fun fromMap(stats: Map<String, Any>): StreamRuntimeTelemetry {
            val roots = telemetryRoots(stats)
            val renderedFrames = longAny(
                roots,
                "renderedFrames",
                "videoPacingRenderedFrames",
                "videoPacingPresentedFrames",
                "presentedFrames",
                "presentCallCount",
                "decodedFramePresentCount"
            )
            // A null from booleanAny leaves the record active; coalesced render frames and decoder
            // backpressure events are among the accepted keys for the stale and backpressure drop
            // counters.
            return StreamRuntimeTelemetry(
                active = booleanAny(roots, "active") ?: true,
                submittedFrames = longAny(roots, "submittedFrames", "videoPacingDecodedFrames"),
                renderedFrames = renderedFrames,
                networkDroppedFrames = longAny(roots, "networkDroppedFrames", "videoPacingNetworkDroppedFrames"),
                lateDroppedFrames = longAny(roots, "videoLateDroppedFrames", "videoPacingLateDroppedFrames", "lateDroppedFrames"),
                backpressureDroppedFrames = longAny(
                    roots,
                    "videoBackpressureDroppedFrames",
                    "videoPacingBackpressureDroppedFrames",
                    "decoderBackpressureEvents"
                ),
                staleDroppedFrames = longAny(
                    roots,
                    "videoStaleDroppedFrames",
                    "videoPacerDroppedStaleFrames",
                    "videoPacingStaleDroppedFrames",
                    "videoCoalescedRenderFrames"
                ),
                estimatedRttMs = intAny(roots, "estimatedRttMs", "averageRttMs"),
                estimatedRttVarianceMs = intAny(roots, "estimatedRttVarianceMs", "rttVarianceMs"),
                averageFrameIntervalJitterMs = doubleAny(
                    roots,
                    "recentAverageFrameIntervalJitterMs",
                    "videoPacingAverageFrameIntervalJitterMs",
                    "averageVideoFrameIntervalJitterMs",
                    "averagePresentIntervalJitterMs"
                ),
                maxFrameIntervalJitterMs = doubleAny(
                    roots,
                    "recentMaxFrameIntervalJitterMs",
                    "videoPacingMaxFrameIntervalJitterMs",
                    "maxVideoFrameIntervalJitterMs",
                    "maxPresentIntervalJitterMs"
                ),
                renderQueueLatencyMs = doubleAny(
                    roots,
                    "averageVideoRenderQueueLatencyMs",
                    "lastFrameQueueLatencyMs"
                ),
                fecRepairPercent = intAny(roots, "fecRepairPercent", "fecPercentage")
            )
        }

        /**
         * Copies the typed payload field by field, preferring the recent jitter values and falling
         * back to the non-recent ones when those are null; queue latency comes only from
         * lastFrameQueueLatencyMs, converted to Double.
         */
        fun fromPerformanceStats(stats: PerformanceStatsPayload): StreamRuntimeTelemetry {
            return StreamRuntimeTelemetry(
                active = stats.active,
                submittedFrames = stats.submittedFrames,
                renderedFrames = stats.renderedFrames,
                networkDroppedFrames = stats.networkDroppedFrames,
                lateDroppedFrames = stats.videoLateDroppedFrames,
                backpressureDroppedFrames = stats.videoBackpressureDroppedFrames,
                staleDroppedFrames = stats.videoStaleDroppedFrames,
                estimatedRttMs = stats.estimatedRttMs,
                estimatedRttVarianceMs = stats.estimatedRttVarianceMs,
                averageFrameIntervalJitterMs = stats.recentAverageFrameIntervalJitterMs
                    ?: stats.averageFrameIntervalJitterMs,
                maxFrameIntervalJitterMs = stats.recentMaxFrameIntervalJitterMs
                    ?: stats.maxFrameIntervalJitterMs,
                renderQueueLatencyMs = stats.lastFrameQueueLatencyMs?.toDouble(),
                fecRepairPercent = stats.fecRepairPercent
            )
        }
    }
}
