/*
 * Holds the mouse, touchpad and controller-mouse settings and converts them to and from a
 * string-keyed map. toMap writes enums as their names and nests the touchpad fields under
 * "touchpad". fromMap reads those same keys. In fromMap, any missing, mistyped or unknown value
 * becomes a fixed default rather than an error, so even an empty map yields a full config.
 */
package com.valnonix.moonlight.sdk

data class InputConfig(
    val mouseMode: MouseMode = MouseMode.RELATIVE,
    val touchpad: TouchpadConfig = TouchpadConfig(),
    val controllerDesktopMouseEnabled: Boolean = false,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "mouseMode" to mouseMode.name,
        "controllerDesktopMouseEnabled" to controllerDesktopMouseEnabled,
        "touchpad" to mapOf(
            "tapClickEnabled" to touchpad.tapClickEnabled,
            "tapTimeoutMs" to touchpad.tapTimeoutMs,
            "longPressTimeoutMs" to touchpad.longPressTimeoutMs,
            "tapMoveThresholdPx" to touchpad.tapMoveThresholdPx,
            "scrollThresholdPx" to touchpad.scrollThresholdPx,
            "relativePointerScale" to touchpad.relativePointerScale,
            "twoFingerTapAction" to touchpad.twoFingerTapAction.name,
            "threeFingerTapAction" to touchpad.threeFingerTapAction.name
        )
    )

    companion object {
        fun fromMap(args: Map<String, Any?>): InputConfig {
            // An unrecognised name makes valueOf throw, and runCatching turns that into RELATIVE;
            // a missing or non-string value reaches the elvis and also gives RELATIVE.
            val mode = (args["mouseMode"] as? String)?.let {
                runCatching { MouseMode.valueOf(it) }.getOrDefault(MouseMode.RELATIVE)
            } ?: MouseMode.RELATIVE
            // A missing or non-map "touchpad" value gives an empty map, so every touchpad field
            // takes its default.
            @Suppress("UNCHECKED_CAST")
            val touchpadArgs = args["touchpad"] as? Map<String, Any?> ?: emptyMap()
            // The default is RIGHT_CLICK for two fingers and MIDDLE_CLICK for three, both when the
            // key is absent and when the name is not a GestureAction.
            val twoFingerTapAction = (touchpadArgs["twoFingerTapAction"] as? String)?.let {
                runCatching { GestureAction.valueOf(it) }.getOrDefault(GestureAction.RIGHT_CLICK)
            } ?: GestureAction.RIGHT_CLICK
            val threeFingerTapAction = (touchpadArgs["threeFingerTapAction"] as? String)?.let {
                runCatching { GestureAction.valueOf(it) }.getOrDefault(GestureAction.MIDDLE_CLICK)
            } ?: GestureAction.MIDDLE_CLICK
            return InputConfig(
                mouseMode = mode,
                controllerDesktopMouseEnabled = args.booleanArg("controllerDesktopMouseEnabled", false),
                touchpad = TouchpadConfig(
                tapClickEnabled = touchpadArgs.booleanArg("tapClickEnabled", true),
                tapTimeoutMs = touchpadArgs.longArg("tapTimeoutMs", 200),
                longPressTimeoutMs = touchpadArgs.longArg("longPressTimeoutMs", 450),
                tapMoveThresholdPx = touchpadArgs.floatArg("tapMoveThresholdPx", 8f),
                scrollThresholdPx = touchpadArgs.floatArg("scrollThresholdPx", 12f),
                relativePointerScale = touchpadArgs.floatArg("relativePointerScale", 1f),
                twoFingerTapAction = twoFingerTapAction,
                threeFingerTapAction = threeFingerTapAction
                )
            )
        }
    }
}

// Typed lookups that fall back to the default when the key is missing or has the wrong type.
internal fun Map<String, Any?>.booleanArg(key: String, default: Boolean): Boolean =
    this[key] as? Boolean ?: default

/**
 * Any Number is accepted, and a fractional value is truncated toward zero, so 200.9 gives 200.
 */
private fun Map<String, Any?>.longArg(key: String, default: Long): Long =
    (this[key] as? Number)?.toLong() ?: default

/**
 * An integer such as 8 becomes 8.0f, and a large Long or Double may lose precision here.
 */
private fun Map<String, Any?>.floatArg(key: String, default: Float): Float =
    (this[key] as? Number)?.toFloat() ?: default
