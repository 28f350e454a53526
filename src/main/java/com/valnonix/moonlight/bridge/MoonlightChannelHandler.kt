/*
 * Routes named method calls from a host-side channel to a BridgeApi and replies to each through
 * the result adapter. Input methods read loosely typed argument maps, cast values through Number,
 * fill defaults or reject missing required fields, and narrow the numbers to the widths the input
 * event types take before dispatch. serializeResult turns every bridge Result into a plain map,
 * and normalizeData flattens known SdkPayload subtypes into maps tagged with a "type" string. The
 * mouse-move path keeps throttle state in fields across calls. Texture calls go to the optional
 * VideoTextureController, and the release and reset paths free the texture before calling the
 * bridge.
 */
package com.valnonix.moonlight.bridge

import android.os.SystemClock
import android.view.KeyEvent

import com.valnonix.moonlight.sdk.AdaptiveStreamPayload
import com.valnonix.moonlight.sdk.AppInfo
import com.valnonix.moonlight.sdk.AppListPayload
import com.valnonix.moonlight.sdk.InputConfig
import com.valnonix.moonlight.sdk.PairingPayload
import com.valnonix.moonlight.sdk.PerformanceStatsPayload
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkCapabilitiesPayload
import com.valnonix.moonlight.sdk.SdkPayload
import com.valnonix.moonlight.sdk.SdkStatusPayload
import com.valnonix.moonlight.sdk.StreamSessionPayload

/**
 * One instance holds the mouse throttle state, so calls made on it share the pending deltas and
 * the last send time; a null videoTextureController makes createTexture fail with "not_supported"
 * and turns the texture release steps into no-ops.
 */
class MoonlightChannelHandler(
    private val bridge: BridgeApi,
    private val videoTextureController: VideoTextureController? = null,
) {
    /**
     * Used only by sendKeyEvent, to turn the Android KeyEvent built there into a keyboard input
     * event; when it returns null the key counts as unmapped.
     */
    private val inputMapper = AndroidInputMapper()
    /**
     * Uptime in milliseconds of the last mouse move sent to the bridge. Starting at 0 means the
     * first move goes out as soon as uptime is at least the throttle interval.
     */
    private var lastMouseSendMs: Long = 0L
    /**
     * Move deltas received but not yet sent; both are reset to 0 only after a dispatch.
     */
    private var pendingMouseDx: Int = 0
    private var pendingMouseDy: Int = 0

    /**
     * Both helpers delegate to top-level functions and are used only on the scroll paths; the
     * other fields below are narrowed with plain toByte/toShort, which keep only the low bits, so
     * 300.toByte() is 44 and 70000.toShort() is 4464.
     */
    private fun Int.toSafeByte(): Byte = MoonlightChannelHandlerKt.toSafeByte(this)

    private fun Int.toSafeShort(): Short = MoonlightChannelHandlerKt.toSafeShort(this)

    /**
     * Each branch answers through result exactly once: success or error. Argument problems go to
     * result.error with "invalid_args", while bridge outcomes, including failures, go to
     * result.success as a serialized Result map.
     */
    fun onMethodCall(call: MethodCallAdapter, result: MethodResultAdapter) {
        // A call with no arguments behaves like one with an empty map, so every lookup misses and
        // each branch falls back to its defaults or its missing-field error.
        val args = call.arguments ?: emptyMap<String, Any>()
        when (call.method) {
            "execute" -> {
                // A null, empty or whitespace-only action is rejected before anything reaches the
                // bridge.
                val action = args["action"] as? String
                if (action.isNullOrBlank()) {
                    result.error("invalid_args", "Missing action", null)
                    return
                }
                // A missing or non-map "args" value becomes an empty payload rather than an error.
                val payload = args["args"] as? Map<String, Any> ?: emptyMap()
                // The prefix check ignores case, so "streamStart" and "StreamStop" both take the
                // threaded path. Every other action runs on the calling thread and blocks it until
                // bridge.execute returns.
                if (action.startsWith("stream", ignoreCase = true)) {
                    // Stream actions run off the caller's thread, which replies with the bridge's
                    // Result once the stream has started or failed.
                    Thread {
                        result.success(serializeResult(bridge.execute(action, payload)))
                    }.start()
                } else {
                    result.success(serializeResult(bridge.execute(action, payload)))
                }
            }
            "stopStream" -> {
                result.success(serializeResult(bridge.stopStream()))
            }
            "sendKeyEvent" -> {
                // Any Number is accepted, and toInt drops the fraction of a floating value, so
                // 65.9 becomes 65. A value that is not a Number counts as missing.
                val keyCode = (args["keyCode"] as? Number)?.toInt()
                if (keyCode == null) {
                    result.error("invalid_args", "Missing keyCode", null)
                    return
                }
                val actionType = (args["action"] as? Number)?.toInt()
                if (actionType == null) {
                    result.error("invalid_args", "Missing action", null)
                    return
                }
                // metaState defaults to no modifiers and deviceId to -1 when absent.
                val metaState = (args["metaState"] as? Number)?.toInt() ?: 0
                val deviceId = (args["deviceId"] as? Number)?.toInt() ?: -1
                // Uses the eight-argument KeyEvent constructor: down and event times 0, the given
                // action and key code, repeat 0, metaState, deviceId and scan code 0. Only the
                // fields the mapper may read are filled from the arguments.
                val event = KeyEvent(
                    0,
                    0,
                    actionType,
                    keyCode,
                    0,
                    metaState,
                    deviceId,
                    0,
                )
                val inputEvent = inputMapper.toKeyboardInputEvent(event)
                if (inputEvent == null) {
                    // An unmapped key still replies through success, carrying an error Result, so
                    // the caller reads the failure from the map and not from a channel error.
                    result.success(serializeResult(Result.error("Unmapped key")))
                    return
                }
                result.success(serializeResult(bridge.dispatchInputEvent(inputEvent)))
            }
            "sendMouseMove" -> {
                // Missing deltas count as 0, and a missing throttleMs means 4 ms; a throttle of 0
                // or less sends on every call.
                val dx = (args["dx"] as? Number)?.toInt() ?: 0
                val dy = (args["dy"] as? Number)?.toInt() ?: 0
                val throttleMs = (args["throttleMs"] as? Number)?.toLong() ?: 4L
                // The interval is measured with uptimeMillis, which only moves forward and does
                // not jump when the wall clock changes.
                val now = SystemClock.uptimeMillis()
                // Deltas accumulate until the throttle interval has elapsed, then go out as one move.
                pendingMouseDx += dx
                pendingMouseDy += dy
                // Example with a 4 ms throttle: a call at 100 ms with dx 3 sends 3; a call at 102
                // ms with dx 2 only adds to the pending delta and returns ok; a call at 105 ms
                // with dx 4 passes the check, because 105 minus 100 is 5, and sends 6. Pending
                // deltas only leave on a later call that passes this check.
                if (now - lastMouseSendMs >= throttleMs) {
                    // The totals are copied before the fields are cleared so the event carries the
                    // whole accumulated move.
                    val payloadDx = pendingMouseDx
                    val payloadDy = pendingMouseDy
                    val eventRes = bridge.dispatchInputEvent(
                        MouseMoveInputEvent(payloadDx.toShort(), payloadDy.toShort()),
                    )
                    // The pending deltas and the send time are reset whatever Result the bridge
                    // returned, so a failed send is not retried.
                    pendingMouseDx = 0
                    pendingMouseDy = 0
                    lastMouseSendMs = now
                    result.success(serializeResult(eventRes))
                } else {
                    // A throttled call still reports success even though nothing reached the
                    // bridge.
                    result.success(serializeResult(Result.ok()))
                }
            }
            "sendMousePosition" -> {
                // Unlike the "mouse_position" form of dispatchInputEvent, missing fields here
                // default to 0 instead of rejecting the call.
                val x = (args["x"] as? Number)?.toInt() ?: 0
                val y = (args["y"] as? Number)?.toInt() ?: 0
                val refWidth = (args["refWidth"] as? Number)?.toInt() ?: 0
                val refHeight = (args["refHeight"] as? Number)?.toInt() ?: 0
                val eventRes = bridge.dispatchInputEvent(
                    MousePositionInputEvent(
                        x.toShort(),
                        y.toShort(),
                        refWidth.toShort(),
                        refHeight.toShort(),
                    ),
                )
                result.success(serializeResult(eventRes))
            }
            "sendTouchpadEvent" -> {
                // The same parser serves the "touchpad" type of dispatchInputEvent; it returns
                // null only when the phase is missing or unknown.
                val touchpadEvent = parseTouchpadEvent(args)
                if (touchpadEvent == null) {
                    result.error("invalid_args", "Invalid touchpad event payload", null)
                    return
                }
                result.success(serializeResult(bridge.dispatchInputEvent(touchpadEvent)))
            }
            "sendMouseButton" -> {
                // Both button and down are required. down must be an actual Boolean, so 1 or
                // "true" counts as missing.
                val button = (args["button"] as? Number)?.toInt()
                if (button == null) {
                    result.error("invalid_args", "Missing button", null)
                    return
                }
                val down = args["down"] as? Boolean
                if (down == null) {
                    result.error("invalid_args", "Missing down", null)
                    return
                }
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            MouseButtonInputEvent(button.toByte(), down)
                        )
                    )
                )
            }
            "sendMouseScroll" -> {
                // A missing clicks value sends a scroll of 0 rather than rejecting the call; the
                // same holds for the three scroll branches below.
                val clicks = (args["clicks"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            MouseScrollInputEvent(clicks.toSafeByte())
                        )
                    )
                )
            }
            "sendMouseHScroll" -> {
                val clicks = (args["clicks"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            MouseHScrollInputEvent(clicks.toSafeByte())
                        )
                    )
                )
            }
            "sendMouseHighResScroll" -> {
                // High-resolution scroll reads "scrollAmount" and keeps a Short, where the click
                // scrolls above keep a Byte.
                val scroll = (args["scrollAmount"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            MouseHighResScrollInputEvent(scroll.toSafeShort())
                        )
                    )
                )
            }
            "sendMouseHighResHScroll" -> {
                val scroll = (args["scrollAmount"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            MouseHighResHScrollInputEvent(scroll.toSafeShort())
                        )
                    )
                )
            }
            "sendKeyboardInput" -> {
                // keyMap and keyDirection are required; modifier and flags default to 0.
                val keyMap = (args["keyMap"] as? Number)?.toInt()
                if (keyMap == null) {
                    result.error("invalid_args", "Missing keyMap", null)
                    return
                }
                val keyDirection = (args["keyDirection"] as? Number)?.toInt()
                if (keyDirection == null) {
                    result.error("invalid_args", "Missing keyDirection", null)
                    return
                }
                val modifier = (args["modifier"] as? Number)?.toInt() ?: 0
                val flags = (args["flags"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            KeyboardInputEvent(
                                keyMap.toShort(),
                                keyDirection.toByte(),
                                modifier.toByte(),
                                flags.toByte(),
                            )
                        )
                    )
                )
            }
            "sendUtf8Text" -> {
                // Only a String is accepted; an empty string passes through to the bridge.
                val text = args["text"] as? String
                if (text == null) {
                    result.error("invalid_args", "Missing text", null)
                    return
                }
                result.success(serializeResult(bridge.dispatchInputEvent(Utf8TextInputEvent(text))))
            }
            "sendControllerInput" -> {
                // Every field defaults to 0, so a call with no arguments sends controller 0 with
                // nothing pressed and sticks at 0. The "controller" type of dispatchInputEvent
                // instead requires controllerNumber.
                val controllerNumber = (args["controllerNumber"] as? Number)?.toInt() ?: 0
                val activeMask = (args["activeMask"] as? Number)?.toInt() ?: 0
                val buttonFlags = (args["buttonFlags"] as? Number)?.toInt() ?: 0
                val leftTrigger = (args["leftTrigger"] as? Number)?.toInt() ?: 0
                val rightTrigger = (args["rightTrigger"] as? Number)?.toInt() ?: 0
                val leftStickX = (args["leftStickX"] as? Number)?.toInt() ?: 0
                val leftStickY = (args["leftStickY"] as? Number)?.toInt() ?: 0
                val rightStickX = (args["rightStickX"] as? Number)?.toInt() ?: 0
                val rightStickY = (args["rightStickY"] as? Number)?.toInt() ?: 0
                // buttonFlags keeps all 32 bits, while the triggers are narrowed to Byte and the
                // sticks and numbers to Short.
                val eventRes = bridge.dispatchInputEvent(
                    ControllerInputEvent(
                        controllerNumber.toShort(),
                        activeMask.toShort(),
                        buttonFlags,
                        leftTrigger.toByte(),
                        rightTrigger.toByte(),
                        leftStickX.toShort(),
                        leftStickY.toShort(),
                        rightStickX.toShort(),
                        rightStickY.toShort(),
                    )
                )
                result.success(serializeResult(eventRes))
            }
            "sendControllerArrivalEvent" -> {
                val controllerNumber = (args["controllerNumber"] as? Number)?.toInt() ?: 0
                val activeMask = (args["activeMask"] as? Number)?.toInt() ?: 0
                // This method reads the controller type from "type". dispatchInputEvent cannot,
                // because "type" there holds the event kind string, so it uses other keys.
                val controllerType = (args["type"] as? Number)?.toInt() ?: 0
                val supportedButtonFlags = (args["supportedButtonFlags"] as? Number)?.toInt() ?: 0
                val capabilities = (args["capabilities"] as? Number)?.toInt() ?: 0
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            ControllerArrivalInputEvent(
                                controllerNumber.toByte(),
                                activeMask.toShort(),
                                controllerType.toByte(),
                                supportedButtonFlags,
                                capabilities.toShort(),
                            )
                        )
                    )
                )
            }
            "sendControllerMotionEvent" -> {
                // The controller number here is narrowed to Byte, while sendControllerInput
                // narrows it to Short. The motion axes stay floats, defaulting to 0.
                val controllerNumber = (args["controllerNumber"] as? Number)?.toInt() ?: 0
                val motionType = (args["motionType"] as? Number)?.toInt() ?: 0
                val x = (args["x"] as? Number)?.toFloat() ?: 0f
                val y = (args["y"] as? Number)?.toFloat() ?: 0f
                val z = (args["z"] as? Number)?.toFloat() ?: 0f
                result.success(
                    serializeResult(
                        bridge.dispatchInputEvent(
                            ControllerMotionInputEvent(
                                controllerNumber.toByte(),
                                motionType.toByte(),
                                x,
                                y,
                                z,
                            )
                        )
                    )
                )
            }
            "dispatchInputEvent" -> {
                // parseInputEvent returns null both for an unknown type and for a missing required
                // field, and both cases give the same "invalid_args" error.
                val inputEvent = parseInputEvent(args)
                if (inputEvent == null) {
                    result.error("invalid_args", "Invalid input event payload", null)
                    return
                }
                result.success(serializeResult(bridge.dispatchInputEvent(inputEvent)))
            }
            "setInputConfig" -> {
                // The reply is a fixed {"ok": true} map rather than a serialized Result, since
                // setInputConfig returns nothing here to report.
                bridge.setInputConfig(InputConfig.fromMap(args))
                result.success(mapOf("ok" to true))
            }
            "getInputConfig" -> result.success(bridge.getInputConfig().toMap())
            "getPerformanceStats" -> result.success(serializeResult(bridge.getPerformanceStats()))
            "getVideoOutputState" -> result.success(bridge.getVideoOutputState().toMap())
            "createTexture" -> {
                // The property is read into a local once so the null check and the use see the
                // same value.
                val controller = videoTextureController
                if (controller == null) {
                    result.error("not_supported", "Texture output unavailable", null)
                } else {
                    // Missing dimensions fall back to 1280 by 720. Whatever createVideoTexture
                    // returns is sent back as is.
                    val width = (args["width"] as? Number)?.toInt() ?: 1280
                    val height = (args["height"] as? Number)?.toInt() ?: 720
                    result.success(controller.createVideoTexture(width, height))
                }
            }
            "releaseTexture" -> {
                // Replies true even when no controller exists and nothing was released.
                videoTextureController?.releaseVideoTexture()
                result.success(true)
            }
            "release" -> {
                // The texture is released before bridge.release, so the texture is freed even when
                // the bridge call then fails.
                videoTextureController?.releaseVideoTexture()
                result.success(serializeResult(bridge.release()))
            }
            "forceResetBridge" -> {
                // Same order as release: the texture first, then the bridge reset, whose Result
                // becomes the reply.
                videoTextureController?.releaseVideoTexture()
                result.success(serializeResult(bridge.forceResetBridge()))
            }
            else -> result.error("not_implemented", "Method not implemented", null)
        }
    }

    /**
     * Builds one HostInputEvent from a map whose "type" string picks the kind. Inside a branch,
     * "?: return null" rejects the whole event when a required field is absent, while other fields
     * fall back to defaults.
     */
    private fun parseInputEvent(map: Map<String, Any?>): HostInputEvent? {
        // The type is trimmed and lowercased first, so " Mouse_Move " matches "mouse_move". A
        // missing or non-string type ends in the else branch and gives null.
        val type = (map["type"] as? String)?.trim()?.lowercase()
        return when (type) {
            "mouse_position" -> {
                // All four position fields are required here, unlike sendMousePosition.
                val x = (map["x"] as? Number)?.toInt() ?: return null
                val y = (map["y"] as? Number)?.toInt() ?: return null
                val refWidth = (map["refWidth"] as? Number)?.toInt() ?: return null
                val refHeight = (map["refHeight"] as? Number)?.toInt() ?: return null
                MousePositionInputEvent(
                    x.toShort(),
                    y.toShort(),
                    refWidth.toShort(),
                    refHeight.toShort(),
                )
            }
            "touchpad" -> parseTouchpadEvent(map)
            "mouse_move" -> {
                // No throttling on this path: each "mouse_move" event is dispatched as its own
                // move.
                val dx = (map["dx"] as? Number)?.toInt() ?: return null
                val dy = (map["dy"] as? Number)?.toInt() ?: return null
                MouseMoveInputEvent(dx.toShort(), dy.toShort())
            }
            "mouse_button" -> {
                val button = (map["button"] as? Number)?.toInt() ?: return null
                val down = map["down"] as? Boolean ?: return null
                MouseButtonInputEvent(button.toByte(), down)
            }
            "mouse_scroll" -> {
                val clicks = (map["clicks"] as? Number)?.toInt() ?: return null
                MouseScrollInputEvent(clicks.toSafeByte())
            }
            "mouse_h_scroll" -> {
                val clicks = (map["clicks"] as? Number)?.toInt() ?: return null
                MouseHScrollInputEvent(clicks.toSafeByte())
            }
            "mouse_high_res_scroll" -> {
                val amount = (map["scrollAmount"] as? Number)?.toInt() ?: return null
                MouseHighResScrollInputEvent(amount.toSafeShort())
            }
            "mouse_high_res_h_scroll" -> {
                val amount = (map["scrollAmount"] as? Number)?.toInt() ?: return null
                MouseHighResHScrollInputEvent(amount.toSafeShort())
            }
            "keyboard" -> {
                val keyMap = (map["keyMap"] as? Number)?.toInt() ?: return null
                val keyDirection = (map["keyDirection"] as? Number)?.toInt() ?: return null
                // Only keyMap and keyDirection are required; modifier and flags default to 0, as
                // in sendKeyboardInput.
                val modifier = (map["modifier"] as? Number)?.toInt() ?: 0
                val flags = (map["flags"] as? Number)?.toInt() ?: 0
                KeyboardInputEvent(
                    keyMap.toShort(),
                    keyDirection.toByte(),
                    modifier.toByte(),
                    flags.toByte(),
                )
            }
            "utf8_text" -> {
                val text = map["text"] as? String ?: return null
                Utf8TextInputEvent(text)
            }
            "controller" -> {
                // controllerNumber is the only required field; the triggers, sticks, buttons and
                // mask default to 0.
                val controllerNumber = (map["controllerNumber"] as? Number)?.toInt() ?: return null
                val activeMask = (map["activeMask"] as? Number)?.toInt() ?: 0
                val buttonFlags = (map["buttonFlags"] as? Number)?.toInt() ?: 0
                val leftTrigger = (map["leftTrigger"] as? Number)?.toInt() ?: 0
                val rightTrigger = (map["rightTrigger"] as? Number)?.toInt() ?: 0
                val leftStickX = (map["leftStickX"] as? Number)?.toInt() ?: 0
                val leftStickY = (map["leftStickY"] as? Number)?.toInt() ?: 0
                val rightStickX = (map["rightStickX"] as? Number)?.toInt() ?: 0
                val rightStickY = (map["rightStickY"] as? Number)?.toInt() ?: 0
                ControllerInputEvent(
                    controllerNumber.toShort(),
                    activeMask.toShort(),
                    buttonFlags,
                    leftTrigger.toByte(),
                    rightTrigger.toByte(),
                    leftStickX.toShort(),
                    leftStickY.toShort(),
                    rightStickX.toShort(),
                    rightStickY.toShort(),
                )
            }
            "controller_arrival" -> {
                val controllerNumber = (map["controllerNumber"] as? Number)?.toInt() ?: 0
                val activeMask = (map["activeMask"] as? Number)?.toInt() ?: 0
                // The first of the three keys with a non-null value wins, even when that value is
                // not a number.
                val rawType = map["controllerType"] ?: map["controllerControllerType"] ?: map["controllerKind"]
                // A non-numeric raw value falls through to "arrivalType", then to 0. Example:
                // {controllerType: "x", arrivalType: 2} gives 2, and a map with none of these keys
                // gives 0.
                val controllerType = (rawType as? Number)?.toInt()
                    ?: (map["arrivalType"] as? Number)?.toInt()
                    ?: 0
                val supportedButtonFlags = (map["supportedButtonFlags"] as? Number)?.toInt() ?: 0
                val capabilities = (map["capabilities"] as? Number)?.toInt() ?: 0
                ControllerArrivalInputEvent(
                    controllerNumber.toByte(),
                    activeMask.toShort(),
                    controllerType.toByte(),
                    supportedButtonFlags,
                    capabilities.toShort(),
                )
            }
            "controller_motion" -> {
                // motionType is required, but the controller number and the axes default to 0.
                val controllerNumber = (map["controllerNumber"] as? Number)?.toInt() ?: 0
                val motionType = (map["motionType"] as? Number)?.toInt() ?: return null
                val x = (map["x"] as? Number)?.toFloat() ?: 0f
                val y = (map["y"] as? Number)?.toFloat() ?: 0f
                val z = (map["z"] as? Number)?.toFloat() ?: 0f
                ControllerMotionInputEvent(
                    controllerNumber.toByte(),
                    motionType.toByte(),
                    x,
                    y,
                    z,
                )
            }
            else -> null
        }
    }

    /**
     * Parses the touchpad phase and contacts. Only a missing or unknown phase rejects the event;
     * every other field has a default.
     */
    private fun parseTouchpadEvent(map: Map<String, Any?>): TouchpadInputEvent? {
        // The phase name is uppercased before valueOf, so "move" matches a constant named MOVE. An
        // unknown name throws inside runCatching, which turns it into null and then into a null
        // return.
        val phase = (map["phase"] as? String)
            ?.let { runCatching { TouchpadEventPhase.valueOf(it.uppercase()) }.getOrNull() }
            ?: return null
        // Bad contacts are dropped one by one rather than rejecting the event. Example:
        // [{id:1,x:10,y:20},{id:2,x:5}] keeps only the first, because the second lacks y. A
        // missing or non-list value gives no contacts.
        val contacts = (map["contacts"] as? List<*>)?.mapNotNull { raw ->
            val item = raw as? Map<String, Any?> ?: return@mapNotNull null
            val id = (item["id"] as? Number)?.toInt() ?: return@mapNotNull null
            val x = (item["x"] as? Number)?.toFloat() ?: return@mapNotNull null
            val y = (item["y"] as? Number)?.toFloat() ?: return@mapNotNull null
            TouchpadContact(id = id, x = x, y = y)
        } ?: emptyList()
        // actionPointerId defaults to -1 and the event time to 0; the reference size defaults to 0
        // by 0.
        return TouchpadInputEvent(
            phase = phase,
            eventTimeMs = (map["eventTimeMs"] as? Number)?.toLong() ?: 0L,
            actionPointerId = (map["actionPointerId"] as? Number)?.toInt() ?: -1,
            actionX = (map["actionX"] as? Number)?.toFloat() ?: 0f,
            actionY = (map["actionY"] as? Number)?.toFloat() ?: 0f,
            refWidth = (map["refWidth"] as? Number)?.toInt() ?: 0,
            refHeight = (map["refHeight"] as? Number)?.toInt() ?: 0,
            contacts = contacts,
        )
    }

    /**
     * The reply map always has the same four keys. errorCode carries the enum constant's name, or
     * null when the Result has none.
     */
    private fun serializeResult(result: Result): Map<String, Any?> {
        return mapOf(
            "code" to result.code,
            "message" to result.message,
            "data" to normalizeData(result.data),
            "errorCode" to result.errorCode?.name,
        )
    }

    /**
     * Each known payload becomes a map whose "type" key names the kind, and enum fields are sent
     * as their names. A null or unrecognised payload is returned unchanged, so it must already be
     * something the channel can carry.
     */
    private fun normalizeData(data: SdkPayload?): Any? {
        // The capabilities map also repeats three of its values under "network": fecEnabled from
        // supportsFec, fecStatusFeedback from supportsFecStatusFeedback, and dscpMarking from
        // networkQos. In the stats map a null adaptiveDecision stays null instead of becoming a
        // map.
        return when (data) {
            is AppListPayload -> mapOf(
                "type" to "app_list",
                "apps" to data.apps.map { appInfoToMap(it) },
            )
            is PairingPayload -> mapOf(
                "type" to "pairing",
                "host" to data.host,
                "computerName" to data.computerName,
            )
            is StreamSessionPayload -> mapOf(
                "type" to "stream_session",
                "host" to data.host,
                "app" to data.app,
                "profile" to data.profile.name,
                "width" to data.width,
                "height" to data.height,
                "fps" to data.fps,
                "bitrateKbps" to data.bitrateKbps,
                "clientRefreshRateX100" to data.clientRefreshRateX100,
            )
            is AdaptiveStreamPayload -> mapOf(
                "type" to "adaptive_stream",
                "applied" to data.applied,
                "applyMode" to data.applyMode,
                "host" to data.host,
                "app" to data.app,
                "decision" to data.decision.toMap(),
                "targetWidth" to data.targetWidth,
                "targetHeight" to data.targetHeight,
                "targetFps" to data.targetFps,
                "targetBitrateKbps" to data.targetBitrateKbps,
                "targetPacketSize" to data.targetPacketSize,
                "targetGameOptimization" to data.targetGameOptimization,
            )
            is SdkStatusPayload -> mapOf(
                "type" to "sdk_status",
                "released" to data.released,
                "hasActiveSession" to data.hasActiveSession,
                "hasVideoOutputTarget" to data.hasVideoOutputTarget,
                "streamState" to data.streamState.name,
                "pairState" to data.pairState.name,
                "listState" to data.listState.name,
            )
            is SdkCapabilitiesPayload -> mapOf(
                "type" to "sdk_capabilities",
                "platform" to data.platform,
                "supportsVideoOutput" to data.supportsVideoOutput,
                "supportsInput" to data.supportsInput,
                "supportsRelease" to data.supportsRelease,
                "supportsStructuredErrors" to data.supportsStructuredErrors,
                "renderingOwnership" to data.renderingOwnership,
                "supportsMicUplink" to data.supportsMicUplink,
                "micUplinkBackend" to data.micUplinkBackend,
                "supportsFec" to data.supportsFec,
                "supportsFecStatusFeedback" to data.supportsFecStatusFeedback,
                "supportsDscpMarking" to data.supportsDscpMarking,
                "networkQos" to data.networkQos,
                "network" to mapOf(
                    "fecEnabled" to data.supportsFec,
                    "fecStatusFeedback" to data.supportsFecStatusFeedback,
                    "dscpMarking" to data.networkQos,
                ),
            )
            is PerformanceStatsPayload -> mapOf(
                "type" to "performance_stats",
                "active" to data.active,
                "streamState" to data.streamState.name,
                "connectionQuality" to data.connectionQuality,
                "estimatedRttMs" to data.estimatedRttMs,
                "estimatedRttVarianceMs" to data.estimatedRttVarianceMs,
                "pendingVideoFrames" to data.pendingVideoFrames,
                "pendingAudioDurationMs" to data.pendingAudioDurationMs,
                "submittedFrames" to data.submittedFrames,
                "renderedFrames" to data.renderedFrames,
                "decoderBackpressureEvents" to data.decoderBackpressureEvents,
                "averageRenderIntervalMs" to data.averageRenderIntervalMs,
                "lastFrameQueueLatencyMs" to data.lastFrameQueueLatencyMs,
                "lastFrameHostProcessingLatencyMs" to data.lastFrameHostProcessingLatencyMs,
                "networkDroppedFrames" to data.networkDroppedFrames,
                "videoLateDroppedFrames" to data.videoLateDroppedFrames,
                "videoBackpressureDroppedFrames" to data.videoBackpressureDroppedFrames,
                "videoStaleDroppedFrames" to data.videoStaleDroppedFrames,
                "averageFrameIntervalJitterMs" to data.averageFrameIntervalJitterMs,
                "maxFrameIntervalJitterMs" to data.maxFrameIntervalJitterMs,
                "recentAverageFrameIntervalJitterMs" to data.recentAverageFrameIntervalJitterMs,
                "recentMaxFrameIntervalJitterMs" to data.recentMaxFrameIntervalJitterMs,
                "fecRepairPercent" to data.fecRepairPercent,
                "videoCodec" to data.videoCodec,
                "videoFormat" to data.videoFormat,
                "videoBitDepth" to data.videoBitDepth,
                "videoHdrActive" to data.videoHdrActive,
                "videoDecoderName" to data.videoDecoderName,
                "videoDecoderHardwareAccelerated" to data.videoDecoderHardwareAccelerated,
                "videoWidth" to data.videoWidth,
                "videoHeight" to data.videoHeight,
                "videoFps" to data.videoFps,
                "adaptiveDecision" to data.adaptiveDecision?.toMap(),
                "micUplinkState" to data.micUplinkState,
            )
            else -> data
        }
    }

    /**
     * Keeps only the name, id and HDR flag of each app for the "apps" list of an app_list payload.
     */
    private fun appInfoToMap(app: AppInfo): Map<String, Any?> {
        return mapOf(
            "name" to app.name,
            "id" to app.id,
            "hdrSupported" to app.hdrSupported,
        )
    }
}
