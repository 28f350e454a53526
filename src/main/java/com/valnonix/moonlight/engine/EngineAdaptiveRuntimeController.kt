/*
 * Applies an adaptive stream decision to the runtime controls, but only while a session is active.
 * Each control is changed only when the decision asks for it, and the rest are left as they are.
 */
package com.valnonix.moonlight.engine

import com.valnonix.moonlight.sdk.JitterBufferStrategy
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkErrorCode
import com.valnonix.moonlight.sdk.StreamAdaptiveDecision

class EngineAdaptiveRuntimeController(
    private val runtimeControls: EngineRuntimeControls,
    private val hasActiveSession: () -> Boolean,
) {
    fun apply(decision: StreamAdaptiveDecision): Result {
        if (!hasActiveSession()) {
            return Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
        }
        if (decision.requestIdr) {
            runtimeControls.requestIdrFrame()
        }
        // KEEP leaves the current jitter buffer strategy unchanged.
        if (decision.jitterBufferStrategy != JitterBufferStrategy.KEEP) {
            runtimeControls.setJitterBufferStrategy(decision.jitterBufferStrategy)
        }
        // applyDropStaleFrames decides whether to apply, and dropStaleFrames gives the value, so
        // false can be applied too.
        if (decision.applyDropStaleFrames) {
            runtimeControls.setDropStaleFramesEnabled(decision.dropStaleFrames)
        }
        return Result.ok("Adaptive runtime controls applied")
    }
}
