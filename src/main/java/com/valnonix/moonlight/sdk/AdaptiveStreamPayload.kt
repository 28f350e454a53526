/*
 * Immutable result of an adaptive stream step for a host and app: whether it was applied, how, the
 * decision and the target settings.
 */
package com.valnonix.moonlight.sdk

data class AdaptiveStreamPayload(
    val applied: Boolean,
    val applyMode: String = "unknown",
    val host: String,
    val app: String,
    val decision: StreamAdaptiveDecision,
    val targetWidth: Int,
    val targetHeight: Int,
    val targetFps: Int,
    val targetBitrateKbps: Int,
    val targetPacketSize: Int,
    val targetGameOptimization: Boolean,
) : SdkPayload
