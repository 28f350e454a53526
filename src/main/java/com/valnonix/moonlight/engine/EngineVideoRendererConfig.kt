/*
 * Renderer settings that default to automatic decoder choice and minimum-latency pacing,
 * requesting 1280 by 720 at 60 fps.
 */
package com.valnonix.moonlight.engine

import com.valnonix.moonlight.sdk.FramePacing
import com.valnonix.moonlight.sdk.VideoDecoder

data class EngineVideoRendererConfig(
    val videoDecoder: VideoDecoder = VideoDecoder.AUTO,
    val framePacing: FramePacing = FramePacing.MIN_LATENCY,
    val requestedWidth: Int = 1280,
    val requestedHeight: Int = 720,
    val requestedFps: Int = 60,
)
