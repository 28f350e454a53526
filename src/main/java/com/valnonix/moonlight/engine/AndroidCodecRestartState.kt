package com.valnonix.moonlight.engine

import com.limelight.nvstream.jni.MoonBridge
import java.util.concurrent.atomic.AtomicBoolean

/** What the input thread does with a decode unit while a decoder restart may be pending. */
internal enum class AndroidCodecRestartAction {
    REQUEST_IDR,
    RESTART_CODEC,
    CONTINUE,
}

/**
 * A pending decoder restart. A rebuilt codec can only start from an IDR frame, so the restart is
 * applied on the first IDR unit; until one arrives, other units ask the host for an IDR.
 */
internal class AndroidCodecRestartState {
    private val requested = AtomicBoolean(false)

    fun isRequested(): Boolean = requested.get()

    /** Returns true only when this call set the request, so one restart asks for one IDR. */
    fun request(): Boolean = requested.compareAndSet(false, true)

    fun clear() {
        requested.set(false)
    }

    fun actionForFrame(frameType: Int): AndroidCodecRestartAction = when {
        !requested.get() -> AndroidCodecRestartAction.CONTINUE
        frameType == MoonBridge.FRAME_TYPE_IDR -> AndroidCodecRestartAction.RESTART_CODEC
        else -> AndroidCodecRestartAction.REQUEST_IDR
    }
}
