/*
 * Feeds touchpad events to the touch-to-mouse adapter and checks the mouse events it hands to a
 * collecting callback. Gestures are told apart by finger count and timing. A quick tap is a left
 * click, a still hold a right click, and a long press then move a left-button drag. Two fingers
 * give a right click or a scroll, and three fingers a middle click. The last test runs the adapter
 * inside the bridge over a proxy engine, checking that leaving touchpad mode releases a held drag
 * button.
 */
package com.valnonix.moonlight.bridge

import com.valnonix.moonlight.bridge.TouchpadEventPhase.DOWN
import com.valnonix.moonlight.bridge.TouchpadEventPhase.MOVE
import com.valnonix.moonlight.bridge.TouchpadEventPhase.UP
import com.valnonix.moonlight.sdk.EngineAdapter
import com.valnonix.moonlight.sdk.InputAware
import com.valnonix.moonlight.sdk.InputConfig
import com.valnonix.moonlight.sdk.MoonlightSdk
import com.valnonix.moonlight.sdk.MoonlightSdkFactory
import com.valnonix.moonlight.sdk.MouseMode
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkListener
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test

class TouchMouseAdapterTest {
    private val sent = mutableListOf<HostInputEvent>()
    private val adapter = TouchMouseAdapter({ sent.add(it) }, GestureConfig())

    private fun touch(phase: TouchpadEventPhase, timeMs: Long, vararg contacts: TouchpadContact) {
        // The first listed contact is the acting one. An event with no contacts, as when the last
        // finger lifts, uses a placeholder with id 0 at the origin.
        val acting = contacts.firstOrNull() ?: TouchpadContact(0, 0f, 0f)
        adapter.onTouchpadEvent(TouchpadInputEvent(phase, timeMs, acting.id, acting.x, acting.y, 1000, 1000, contacts.toList()))
    }

    private fun finger(id: Int, x: Float, y: Float) = TouchpadContact(id, x, y)

    private fun click(button: Int) =
        listOf(MouseButtonInputEvent(button.toByte(), true), MouseButtonInputEvent(button.toByte(), false))

    /**
     * Returns and clears the events so far, so each assertion sees only the gesture since the
     * previous one.
     */
    private fun taken(): List<HostInputEvent> = sent.toList().also { sent.clear() }

    @Test
    fun quickTapClicksLeftAndStillHoldClicksRight() {
        touch(DOWN, 0, finger(0, 10f, 10f))
        touch(UP, 100)
        // Lifting after 100 ms gives a left click: button 1 down, then up.
        assertEquals(click(1), taken())
        touch(DOWN, 1000, finger(0, 10f, 10f))
        touch(UP, 1300)
        // The same touch held still for 300 ms gives a right click with button 3.
        assertEquals(click(3), taken())
    }

    @Test
    fun longPressThenMoveDragsWithLeftButtonButEarlyMoveOnlyMoves() {
        touch(DOWN, 0, finger(0, 10f, 10f))
        // A move 500 ms after the touch starts a drag: button 1 goes down before the 20-unit move
        // and up when the finger lifts.
        touch(MOVE, 500, finger(0, 30f, 10f))
        touch(UP, 600)
        assertEquals(
            listOf(MouseButtonInputEvent(1, true), MouseMoveInputEvent(20, 0), MouseButtonInputEvent(1, false)),
            taken(),
        )
        touch(DOWN, 1000, finger(0, 10f, 10f))
        // A move 100 ms after the touch is a plain move, and it stays one: the later move at 600
        // ms starts no drag, and no button events appear.
        touch(MOVE, 1100, finger(0, 30f, 10f))
        touch(MOVE, 1600, finger(0, 40f, 10f))
        touch(UP, 1700)
        assertEquals(listOf(MouseMoveInputEvent(20, 0), MouseMoveInputEvent(10, 0)), taken())
    }

    @Test
    fun twoFingersTapForRightClickAndScrollWhenMoved() {
        touch(DOWN, 0, finger(0, 0f, 100f))
        touch(DOWN, 10, finger(0, 0f, 100f), finger(1, 50f, 100f))
        touch(UP, 100, finger(1, 50f, 100f))
        // Two fingers that lift within 120 ms without moving give a right click.
        touch(UP, 120)
        assertEquals(click(3), taken())

        touch(DOWN, 1000, finger(0, 0f, 100f))
        touch(DOWN, 1010, finger(0, 0f, 100f), finger(1, 50f, 100f))
        // Both fingers move 20 units up together; the adapter sends one high-res scroll of 100 and
        // no click when they lift.
        touch(MOVE, 1050, finger(0, 0f, 80f), finger(1, 50f, 80f))
        touch(UP, 1100)
        assertEquals(listOf(MouseHighResScrollInputEvent(100)), taken())
    }

    @Test
    fun threeFingersDownTogetherTriggerTheMiddleClick() {
        // The middle click is sent on the touch itself, before any finger lifts.
        touch(DOWN, 0, finger(0, 0f, 0f), finger(1, 50f, 0f), finger(2, 100f, 0f))
        assertEquals(click(2), taken())
    }

    @Test
    fun leavingTouchpadModeReleasesTheDragHeldByTheBridgesAdapter() {
        val engineCalls = mutableListOf<String>()
        // The engine implements EngineAdapter and InputAware, logs each send call with its
        // arguments, and answers true to boolean methods and Result.ok() to the rest.
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EngineAdapter::class.java, InputAware::class.java)) { _, method, args ->
            if (method.name.startsWith("send")) engineCalls.add("${method.name}${args.toList()}")
            if (method.returnType == Boolean::class.javaPrimitiveType) true else Result.ok()
        } as EngineAdapter
        val bridge = MoonlightBridge(object : MoonlightSdkFactory {
            override fun create(listener: SdkListener?) = MoonlightSdk(engine, listener)
        })
        bridge.setInputConfig(InputConfig(mouseMode = MouseMode.TOUCHPAD))
        bridge.dispatchInputEvent(TouchpadInputEvent(DOWN, 0, 0, 10f, 10f, 100, 100, listOf(finger(0, 10f, 10f))))
        bridge.dispatchInputEvent(TouchpadInputEvent(MOVE, 500, 0, 30f, 10f, 100, 100, listOf(finger(0, 30f, 10f))))
        // In touchpad mode the touch goes through the bridge's adapter, and the 500 ms long press
        // then move has pressed button 1.
        assertEquals(listOf("sendMouseButton[1, true]", "sendMouseMove[20, 0]"), engineCalls)
        bridge.setInputConfig(InputConfig(mouseMode = MouseMode.RELATIVE))
        // Switching to relative mode sends exactly one more engine call, the release of button 1.
        assertEquals("sendMouseButton[1, false]", engineCalls.drop(2).single())
    }
}
