/*
 * Holds the touch-gesture settings (tap, scroll, long-press and multi-finger timings and
 * thresholds, pointer scale, absolute or relative mode) as one immutable value with defaults. The
 * companion factory builds it from the SDK's InputConfig, reading most fields from its touchpad
 * section.
 */
package com.valnonix.moonlight.bridge

import com.valnonix.moonlight.sdk.GestureAction
import com.valnonix.moonlight.sdk.InputConfig
import com.valnonix.moonlight.sdk.MouseMode

data class GestureConfig(
    val absoluteMode: Boolean = false,
    val tapClickEnabled: Boolean = true,
    val tapTimeoutMs: Long = 200,
    val tapMoveThresholdPx: Float = 8f,
    val scrollThresholdPx: Float = 12f,
    val relativePointerScale: Float = 1f,
    val longPressTimeoutMs: Long = 450,
    val twoFingerTapTimeoutMs: Long = 260,
    val twoFingerTapMoveThresholdPx: Float = 18f,
    val twoFingerTapAction: GestureAction = GestureAction.RIGHT_CLICK,
    val threeFingerTapAction: GestureAction = GestureAction.MIDDLE_CLICK
) {
    companion object {
        /**
         * Absolute mode is true only when mouseMode is ABSOLUTE. twoFingerTapTimeoutMs and
         * twoFingerTapMoveThresholdPx are not read from config, so they keep their defaults of 260
         * ms and 18 px.
         */
        fun fromInputConfig(config: InputConfig): GestureConfig {
            return GestureConfig(
                absoluteMode = config.mouseMode == MouseMode.ABSOLUTE,
                tapClickEnabled = config.touchpad.tapClickEnabled,
                tapTimeoutMs = config.touchpad.tapTimeoutMs,
                tapMoveThresholdPx = config.touchpad.tapMoveThresholdPx,
                scrollThresholdPx = config.touchpad.scrollThresholdPx,
                relativePointerScale = config.touchpad.relativePointerScale,
                longPressTimeoutMs = config.touchpad.longPressTimeoutMs,
                twoFingerTapAction = config.touchpad.twoFingerTapAction,
                threeFingerTapAction = config.touchpad.threeFingerTapAction
            )
        }
    }
}
