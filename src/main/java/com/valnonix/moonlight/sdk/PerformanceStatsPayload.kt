/*
 * Carries one snapshot of streaming performance as an SdkPayload, covering connection estimates,
 * frame and audio queue depths, frame counters, drop counts, jitter, FEC repair, decoded video
 * format and an adaptive decision. It holds plain values and does no computing or validation of
 * its own. Callers can give every field through the primary constructor, or only the core stats
 * through the shorter constructor, which forwards to the primary one with fixed values for the
 * rest.
 */
package com.valnonix.moonlight.sdk

/**
 * As a data class it gets value equality and copy(), so a caller can derive an updated snapshot by
 * changing a few fields. Counters default to 0, while the nullable metrics default to null, which
 * keeps "no value" apart from a measured zero. When the shorter constructor forwards its fourteen
 * arguments, the next four positions it passes as 0L are the network, late, backpressure and stale
 * drop counts. The five nulls after them are the four jitter values and fecRepairPercent. Every
 * field from videoCodec through adaptiveDecision takes its declared null default.
 */
data class PerformanceStatsPayload(
    val active: Boolean,
    val streamState: StreamState,
    val connectionQuality: String,
    val estimatedRttMs: Int? = null,
    val estimatedRttVarianceMs: Int? = null,
    val pendingVideoFrames: Int = 0,
    val pendingAudioDurationMs: Int = 0,
    val submittedFrames: Long = 0,
    val renderedFrames: Long = 0,
    val decoderBackpressureEvents: Long = 0,
    val averageRenderIntervalMs: Double? = null,
    val lastFrameQueueLatencyMs: Long? = null,
    val lastFrameHostProcessingLatencyMs: Int? = null,
    val micUplinkState: Map<String, Any?>? = null,
    val networkDroppedFrames: Long = 0,
    val videoLateDroppedFrames: Long = 0,
    val videoBackpressureDroppedFrames: Long = 0,
    val videoStaleDroppedFrames: Long = 0,
    val averageFrameIntervalJitterMs: Double? = null,
    val maxFrameIntervalJitterMs: Double? = null,
    val recentAverageFrameIntervalJitterMs: Double? = null,
    val recentMaxFrameIntervalJitterMs: Double? = null,
    val fecRepairPercent: Int? = null,
    val videoCodec: String? = null,
    val videoFormat: String? = null,
    val videoBitDepth: Int? = null,
    val videoHdrActive: Boolean? = null,
    val videoDecoderName: String? = null,
    val videoDecoderHardwareAccelerated: Boolean? = null,
    val videoWidth: Int? = null,
    val videoHeight: Int? = null,
    val videoFps: Int? = null,
    val adaptiveDecision: StreamAdaptiveDecision? = null,
) : SdkPayload {

    // Shorter form taking only the core stats; drop, jitter and video details keep their defaults.
    constructor(
        active: Boolean,
        streamState: StreamState,
        connectionQuality: String,
        estimatedRttMs: Int?,
        estimatedRttVarianceMs: Int?,
        pendingVideoFrames: Int,
        pendingAudioDurationMs: Int,
        submittedFrames: Long,
        renderedFrames: Long,
        decoderBackpressureEvents: Long,
        averageRenderIntervalMs: Double?,
        lastFrameQueueLatencyMs: Long?,
        lastFrameHostProcessingLatencyMs: Int?,
        micUplinkState: Map<String, Any?>?,
    ) : this(
        active,
        streamState,
        connectionQuality,
        estimatedRttMs,
        estimatedRttVarianceMs,
        pendingVideoFrames,
        pendingAudioDurationMs,
        submittedFrames,
        renderedFrames,
        decoderBackpressureEvents,
        averageRenderIntervalMs,
        lastFrameQueueLatencyMs,
        lastFrameHostProcessingLatencyMs,
        micUplinkState,
        0L,
        0L,
        0L,
        0L,
        null,
        null,
        null,
        null,
        null,
    )
}
