package com.valnonix.moonlight.engine

import com.valnonix.moonlight.sdk.FramePacing
import com.valnonix.moonlight.sdk.JitterBufferStrategy

/**
 * The renderer's pacing knobs as the adaptive-stream policy sets them during a stream. EXPAND
 * holds decoded frames for vsync (MIN_LATENCY becomes BALANCED) in a queue twice as deep; SHRINK
 * returns to the requested pacing and queue depth; KEEP changes nothing. Stale frames are not
 * dropped until the policy enables it.
 */
internal class AndroidAdaptiveVideoRuntimeState(
    private val framePacing: FramePacing,
) {
    @Volatile
    private var jitterBufferExpanded = false

    @Volatile
    private var dropStaleFrames = false

    fun setDropStaleFramesEnabled(enabled: Boolean) {
        dropStaleFrames = enabled
    }

    fun dropStaleFramesEnabled(): Boolean = dropStaleFrames

    fun setJitterBufferStrategy(strategy: JitterBufferStrategy) {
        when (strategy) {
            JitterBufferStrategy.EXPAND -> jitterBufferExpanded = true
            JitterBufferStrategy.SHRINK -> jitterBufferExpanded = false
            JitterBufferStrategy.KEEP -> Unit
        }
    }

    fun effectiveFramePacing(): FramePacing =
        if (jitterBufferExpanded && framePacing == FramePacing.MIN_LATENCY) FramePacing.BALANCED else framePacing

    fun outputBufferQueueLimit(): Int =
        if (jitterBufferExpanded) {
            AndroidEnginePlatformBindingsKt.OUTPUT_BUFFER_QUEUE_LIMIT * 2
        } else {
            AndroidEnginePlatformBindingsKt.OUTPUT_BUFFER_QUEUE_LIMIT
        }
}
