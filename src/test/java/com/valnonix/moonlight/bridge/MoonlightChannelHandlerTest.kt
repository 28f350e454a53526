/*
 * Drives the channel handler through the plugin's call path, over a dynamic-proxy bridge that
 * records each HostInputEvent passed to dispatchInputEvent. The tests check that calls with
 * missing or wrongly typed arguments are refused before reaching the bridge. They check that
 * dispatchInputEvent turns each map type into its typed event, clamping and converting values.
 * They also check that relative mouse moves arriving too close together are held and later sent as
 * one summed move.
 */
package com.valnonix.moonlight.bridge

import com.valnonix.moonlight.sdk.Result
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Handler rules over a bridge that only records the events it is handed. */
@RunWith(RobolectricTestRunner::class)
class MoonlightChannelHandlerTest {
    private val dispatched = mutableListOf<HostInputEvent>()
    /**
     * Every bridge method answers Result.ok(), so any error the tests see comes from the handler's
     * own argument checks.
     */
    private val bridge = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BridgeApi::class.java)) { _, method, args ->
        if (method.name == "dispatchInputEvent") dispatched.add(args[0] as HostInputEvent)
        Result.ok()
    } as BridgeApi
    private val handler = MoonlightChannelHandler(bridge)

    private fun call(method: String, args: Map<String, Any?>?) = handler.call(method, args)

    @Test
    fun missingOrMalformedArgumentsAnswerInvalidArgs() {
        val refused = listOf(
            "execute" to null,
            "sendKeyEvent" to mapOf("action" to 0),
            "sendKeyEvent" to mapOf("keyCode" to 29),
            "sendTouchpadEvent" to mapOf("phase" to "hover"),
            "sendMouseButton" to mapOf("button" to 1),
            "sendKeyboardInput" to mapOf("keyMap" to 0x41),
            "sendUtf8Text" to emptyMap(),
            "dispatchInputEvent" to mapOf("type" to "gesture"),
            "dispatchInputEvent" to mapOf("type" to "mouse_move", "dx" to 1),
        )
        // The method and its arguments label each assertion, so a failure message names the case
        // that got through.
        for ((method, args) in refused) assertEquals("$method $args", "error:invalid_args", call(method, args))
        // Nothing reached the bridge, so refusal happens before dispatch, including for the
        // malformed dispatchInputEvent maps.
        assertEquals(emptyList<HostInputEvent>(), dispatched)
        // sendGesture with no arguments answers not_implemented rather than invalid_args.
        assertEquals("error:not_implemented", call("sendGesture", null))
    }

    @Test
    fun dispatchInputEventParsesEachType() {
        // The type is trimmed and matched regardless of case (" Mouse_Move "). Scroll clicks of
        // 300 are clamped to 127, and a high-res amount of -40000 to -32768. A trigger of 255
        // comes back as the byte -1. Integers are accepted for float fields, so y 1 becomes 1f. A
        // touchpad contact whose id is not a number is dropped without failing the event.
        val cases = listOf(
            mapOf("type" to "mouse_position", "x" to 10, "y" to 20, "refWidth" to 100, "refHeight" to 200)
                to MousePositionInputEvent(10, 20, 100, 200),
            mapOf("type" to " Mouse_Move ", "dx" to 3, "dy" to -4) to MouseMoveInputEvent(3, -4),
            mapOf("type" to "mouse_button", "button" to 3, "down" to true) to MouseButtonInputEvent(3, true),
            mapOf("type" to "mouse_scroll", "clicks" to 300) to MouseScrollInputEvent(127),
            mapOf("type" to "mouse_h_scroll", "clicks" to -2) to MouseHScrollInputEvent(-2),
            mapOf("type" to "mouse_high_res_scroll", "scrollAmount" to 120) to MouseHighResScrollInputEvent(120),
            mapOf("type" to "mouse_high_res_h_scroll", "scrollAmount" to -40000) to MouseHighResHScrollInputEvent(-32768),
            mapOf("type" to "keyboard", "keyMap" to 0x41, "keyDirection" to 3, "modifier" to 1)
                to KeyboardInputEvent(0x41, 3, 1, 0),
            mapOf("type" to "utf8_text", "text" to "hé") to Utf8TextInputEvent("hé"),
            mapOf("type" to "controller", "controllerNumber" to 1, "buttonFlags" to 0x1000, "leftTrigger" to 255, "leftStickX" to -1000)
                to ControllerInputEvent(1, 0, 0x1000, -1, 0, -1000, 0, 0, 0),
            mapOf("type" to "controller_arrival", "activeMask" to 1, "controllerType" to "xbox", "arrivalType" to 2, "supportedButtonFlags" to 0xFF, "capabilities" to 4)
                to ControllerArrivalInputEvent(0, 1, 2, 0xFF, 4),
            mapOf("type" to "controller_motion", "motionType" to 1, "x" to 0.5, "y" to 1, "z" to -9.5)
                to ControllerMotionInputEvent(0, 1, 0.5f, 1f, -9.5f),
            mapOf(
                "type" to "touchpad", "phase" to "down", "eventTimeMs" to 5, "actionPointerId" to 0, "actionX" to 1, "actionY" to 2,
                "refWidth" to 100, "refHeight" to 50, "contacts" to listOf(mapOf("id" to 0, "x" to 1, "y" to 2), mapOf("id" to "bad")),
            ) to TouchpadInputEvent(TouchpadEventPhase.DOWN, 5, 0, 1f, 2f, 100, 50, listOf(TouchpadContact(0, 1f, 2f))),
        )
        // Each call must yield exactly one event; single() fails on none or several, and clearing
        // keeps the cases apart.
        for ((args, expected) in cases) {
            call("dispatchInputEvent", args)
            assertEquals(expected, dispatched.single())
            dispatched.clear()
        }
    }

    @Test
    fun mouseMovesWithinTheThrottleAreHeldAndSentSummed() {
        // The first move goes out at once as (3, 1).
        call("sendMouseMove", mapOf("dx" to 3, "dy" to 1))
        ShadowSystemClock.advanceBy(Duration.ofMillis(2))
        // Only 2 ms later, this move is held instead of sent, so the list still holds one event.
        call("sendMouseMove", mapOf("dx" to 3))
        assertEquals(listOf(MouseMoveInputEvent(3, 1)), dispatched)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2))
        // Another 2 ms on, the held dx 3 and this dx 2 go out as one move of 5; the held move had
        // no dy, so dy is 0 + -1 = -1.
        call("sendMouseMove", mapOf("dx" to 2, "dy" to -1))
        assertEquals(listOf(MouseMoveInputEvent(3, 1), MouseMoveInputEvent(5, -1)), dispatched)
    }
}

/** One channel call as the plugin makes it; an error reply comes back as "error:CODE". */
internal fun MoonlightChannelHandler.call(method: String, args: Map<String, Any?>?): Any? {
    // The future lets the caller wait for whichever adapter method answers, whenever it does; get
    // throws TimeoutException if no reply comes within 30 seconds.
    val reply = CompletableFuture<Any?>()
    onMethodCall(
        object : MethodCallAdapter {
            override fun getMethod() = method
            // The cast only retypes the map; null arguments stay null.
            @Suppress("UNCHECKED_CAST")
            override fun getArguments() = args as Map<String, Any>?
        },
        object : MethodResultAdapter {
            override fun success(result: Any?) { reply.complete(result) }
            override fun error(code: String, message: String, details: Any?) { reply.complete("error:$code") }
        },
    )
    return reply.get(30, TimeUnit.SECONDS)
}
