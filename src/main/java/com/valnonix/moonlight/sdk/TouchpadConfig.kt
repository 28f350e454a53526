/*
 * Holds immutable touchpad gesture settings with defaults: tap and long-press timeouts in
 * milliseconds, movement thresholds in pixels, pointer scaling, and multi-finger tap actions.
 */
package com.valnonix.moonlight.sdk

/**
 * As a data class, copy() can change one setting while keeping the others, and equality compares
 * every field.
 */
data class TouchpadConfig(
    val tapClickEnabled: Boolean = true,
    val tapTimeoutMs: Long = 200,
    val longPressTimeoutMs: Long = 450,
    val tapMoveThresholdPx: Float = 8f,
    val scrollThresholdPx: Float = 12f,
    val relativePointerScale: Float = 1.0f,
    val twoFingerTapAction: GestureAction = GestureAction.RIGHT_CLICK,
    val threeFingerTapAction: GestureAction = GestureAction.MIDDLE_CLICK,
)
