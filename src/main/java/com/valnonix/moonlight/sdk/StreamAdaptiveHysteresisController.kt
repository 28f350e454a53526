/*
 * Smooths the per-sample decisions of StreamAdaptivePolicy so that a single unstable sample does
 * not change the stream, and so that a jitter buffer that was expanded is not shrunk as soon as
 * the network settles. Each evaluate call turns the cumulative telemetry into a delta against the
 * previous sample and asks the policy for a decision. It then overrides that decision using
 * counters kept between calls, and reset clears those counters. Every returned decision carries
 * the controller state and counters, and both public methods lock on the instance.
 */
package com.valnonix.moonlight.sdk

class StreamAdaptiveHysteresisController(
    private val consecutiveUnstableSamplesToRecover: Int = 2,
    private val consecutiveStableSamplesToShrink: Int = 3,
    private val idrCooldownSamples: Int = 5,
    private val minimumExpandedJitterSamples: Int = 3
) {
    /**
     * Holds the raw sample from the previous call so the next call can compute counter deltas; it
     * is null before the first sample and after reset.
     */
    private var previousTelemetry: StreamRuntimeTelemetry? = null
    private var unstableSampleCount = 0
    private var stableSampleCount = 0
    private var idrCooldownSamplesRemaining = 0
    private var jitterHoldSamplesRemaining = 0
    private var jitterExpanded = false
    /**
     * Set when the policy asks for an IDR. The IDR is only passed on in the recovery branch while
     * the cooldown is zero, and any stable sample clears it.
     */
    private var networkRecoveryPending = false
    private var state = "OBSERVING"

    @Synchronized
    fun evaluate(
        options: StreamOptions,
        telemetry: StreamRuntimeTelemetry
    ): StreamAdaptiveDecision {
        val deltaTelemetry = telemetry.counterDeltaFrom(previousTelemetry)
        previousTelemetry = telemetry
        val decision = StreamAdaptivePolicy.INSTANCE.evaluate(options, deltaTelemetry)
        if (decision.requestIdr) networkRecoveryPending = true
        // A sample counts as unstable when any reason code differs from RUNTIME_STABLE_HOLD, so
        // null or empty reason codes count as stable.
        val unstable = decision.reasonCodes.orEmpty().any { it != "RUNTIME_STABLE_HOLD" }
        // Both countdowns tick once per sample before branching. With idrCooldownSamples 5, an IDR
        // granted at sample n blocks grants at n+1 through n+4, and one may be granted again at
        // n+5.
        if (idrCooldownSamplesRemaining > 0) idrCooldownSamplesRemaining -= 1
        if (jitterHoldSamplesRemaining > 0) jitterHoldSamplesRemaining -= 1
        return if (unstable) {
            stableSampleCount = 0
            unstableSampleCount += 1
            // With the default of 2, the first unstable sample after a stable one only holds the
            // current options. The second and later unstable samples pass the policy's decision
            // through.
            if (unstableSampleCount < consecutiveUnstableSamplesToRecover) {
                state = "OBSERVING"
                decision.copy(
                    action = StreamAdaptiveAction.HOLD,
                    targetWidth = options.width,
                    targetHeight = options.height,
                    targetFps = options.fps,
                    targetBitrateKbps = options.bitrateKbps,
                    targetPacketSize = options.packetSize.takeIf { it > 0 } ?: 1392,
                    targetGameOptimization = options.gameOptimization,
                    targetFramePacing = options.framePacing,
                    fecStrategy = FecStrategy.KEEP,
                    jitterBufferStrategy = JitterBufferStrategy.KEEP,
                    requestIdr = false,
                    reasonCodes = (decision.reasonCodes.orEmpty() + "ADAPTIVE_HYSTERESIS_UNSTABLE_WARMUP").distinct(),
                ).withHysteresisMetadata()
            } else {
                val allowIdr = networkRecoveryPending && idrCooldownSamplesRemaining == 0
                if (allowIdr) {
                    idrCooldownSamplesRemaining = idrCooldownSamples
                    networkRecoveryPending = false
                }
                // Each EXPAND restarts the minimum hold and records that a shrink will be owed
                // once things are stable.
                if (decision.jitterBufferStrategy == JitterBufferStrategy.EXPAND) {
                    jitterExpanded = true
                    jitterHoldSamplesRemaining = minimumExpandedJitterSamples
                }
                state = "RECOVERING"
                decision.copy(
                    requestIdr = allowIdr,
                    reasonCodes = (decision.reasonCodes.orEmpty() + "ADAPTIVE_HYSTERESIS_RECOVERY_ENTER").distinct(),
                ).withHysteresisMetadata()
            }
        } else {
            unstableSampleCount = 0
            stableSampleCount += 1
            networkRecoveryPending = false
            // With the defaults, an EXPAND at sample n followed only by stable samples leads to a
            // shrink at n+3. At that point the hold has reached 0 and the stable count has reached
            // 3.
            if (
                jitterExpanded &&
                jitterHoldSamplesRemaining == 0 &&
                stableSampleCount >= consecutiveStableSamplesToShrink
            ) {
                jitterExpanded = false
                state = "COOLDOWN"
                decision.copy(
                    jitterBufferStrategy = JitterBufferStrategy.SHRINK,
                    requestIdr = false,
                    reasonCodes = listOf("RUNTIME_STABLE_HOLD", "ADAPTIVE_HYSTERESIS_STABLE_SHRINK"),
                ).withHysteresisMetadata()
            } else {
                // While the buffer is expanded but not yet allowed to shrink, stable samples
                // report RECOVERING and force KEEP.
                state = if (jitterExpanded) "RECOVERING" else "OBSERVING"
                decision.copy(
                    jitterBufferStrategy = JitterBufferStrategy.KEEP,
                    requestIdr = false,
                    reasonCodes = if (jitterExpanded) {
                        listOf("RUNTIME_STABLE_HOLD", "ADAPTIVE_HYSTERESIS_STABLE_WINDOW")
                    } else {
                        decision.reasonCodes
                    },
                ).withHysteresisMetadata()
            }
        }
    }

    /**
     * Restores the initial state so the next evaluate treats its telemetry as the first sample.
     */
    @Synchronized
    fun reset() {
        previousTelemetry = null
        unstableSampleCount = 0
        stableSampleCount = 0
        idrCooldownSamplesRemaining = 0
        jitterHoldSamplesRemaining = 0
        jitterExpanded = false
        networkRecoveryPending = false
        state = "OBSERVING"
    }

    /**
     * Copies the counters as they stand after this call's updates.
     */
    private fun StreamAdaptiveDecision.withHysteresisMetadata(): StreamAdaptiveDecision =
        copy(
            hysteresisState = state,
            unstableSampleCount = unstableSampleCount,
            stableSampleCount = stableSampleCount,
            idrCooldownSamplesRemaining = idrCooldownSamplesRemaining,
            jitterHoldSamplesRemaining = jitterHoldSamplesRemaining,
        )
}
