/*
 * Holds one adaptive streaming decision: a chosen action, the stream targets it asks for, recovery
 * flags, reason codes and hysteresis counters. The counters default to a stateless zero state, and
 * toMap flattens the whole record into a string-keyed map.
 */
package com.valnonix.moonlight.sdk

/**
 * The trailing five properties have defaults ("STATELESS" and zeros), so callers that track no
 * hysteresis can build a decision without them.
 */
data class StreamAdaptiveDecision(
    val action: StreamAdaptiveAction,
    val targetWidth: Int,
    val targetHeight: Int,
    val targetFps: Int,
    val targetBitrateKbps: Int,
    val targetPacketSize: Int,
    val targetGameOptimization: Boolean,
    val targetFramePacing: FramePacing,
    val fecStrategy: FecStrategy,
    val jitterBufferStrategy: JitterBufferStrategy,
    val requestIdr: Boolean,
    val dropStaleFrames: Boolean,
    val reasonCodes: List<String>,
    val applyDropStaleFrames: Boolean = false,
    val hysteresisState: String = "STATELESS",
    val unstableSampleCount: Int = 0,
    val stableSampleCount: Int = 0,
    val idrCooldownSamplesRemaining: Int = 0,
    val jitterHoldSamplesRemaining: Int = 0,
) {
    /**
     * Enum properties become their name strings, so every value is a string, number, boolean or
     * the reason list. Every key equals its property name, and no value is null because no
     * property is nullable.
     */
    fun toMap(): Map<String, Any> {
        // mapOf keeps insertion order, so reasonCodes comes last when the entries are iterated.
        return mapOf(
            "action" to action.name,
            "targetWidth" to targetWidth,
            "targetHeight" to targetHeight,
            "targetFps" to targetFps,
            "targetBitrateKbps" to targetBitrateKbps,
            "targetPacketSize" to targetPacketSize,
            "targetGameOptimization" to targetGameOptimization,
            "targetFramePacing" to targetFramePacing.name,
            "fecStrategy" to fecStrategy.name,
            "jitterBufferStrategy" to jitterBufferStrategy.name,
            "requestIdr" to requestIdr,
            "dropStaleFrames" to dropStaleFrames,
            "applyDropStaleFrames" to applyDropStaleFrames,
            "hysteresisState" to hysteresisState,
            "unstableSampleCount" to unstableSampleCount,
            "stableSampleCount" to stableSampleCount,
            "idrCooldownSamplesRemaining" to idrCooldownSamplesRemaining,
            "jitterHoldSamplesRemaining" to jitterHoldSamplesRemaining,
            "reasonCodes" to reasonCodes,
        )
    }
}
