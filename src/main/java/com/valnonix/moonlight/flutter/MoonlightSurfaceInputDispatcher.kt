/*
 * Turns the Android motion events a view receives into bridge input events and passes each one to
 * the output coordinator. Mouse-like events become either absolute position events or relative
 * move events, depending on the coordinator's current mouse mode. They also produce button
 * transitions and high-resolution scroll events split into Short-sized chunks. Finger, stylus and
 * eraser events become touchpad events that carry the action pointer and the remaining contacts.
 * Across calls the dispatcher keeps the last pointer position and the last button bitmask, and
 * clears both on hover exit or on a cancelled mouse touch stream.
 */
package com.valnonix.moonlight.flutter

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

import com.valnonix.moonlight.bridge.MouseButtonInputEvent
import com.valnonix.moonlight.bridge.MouseHighResHScrollInputEvent
import com.valnonix.moonlight.bridge.MouseHighResScrollInputEvent
import com.valnonix.moonlight.bridge.MouseMoveInputEvent
import com.valnonix.moonlight.bridge.MousePositionInputEvent
import com.valnonix.moonlight.bridge.TouchpadContact
import com.valnonix.moonlight.bridge.TouchpadEventPhase
import com.valnonix.moonlight.bridge.TouchpadInputEvent
import com.valnonix.moonlight.sdk.MouseMode

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Holds per-pointer mouse state between events, so one instance should serve a single view's event
 * stream, with touch and generic events fed in arrival order.
 */
private class MoonlightSurfaceInputDispatcher(
    private val outputCoordinator: MoonlightVideoOutputCoordinator,
) {
    /**
     * NaN means no previous position is known, so the next relative move without device axes
     * produces a zero delta instead of a jump.
     */
    private var lastMouseX = Float.NaN
    private var lastMouseY = Float.NaN
    /**
     * Bitmask of MotionEvent button flags as last synced, including bits for buttons that are
     * never forwarded; it is XORed with the new state to find transitions.
     */
    private var lastButtonState = 0

    /**
     * Vertical and horizontal wheel deltas accumulate independently; each consume call takes the
     * raw axis value and returns a whole unit count that may be zero.
     */
    private val verticalScrollAccumulator = HighResolutionScrollAccumulator()
    private val horizontalScrollAccumulator = HighResolutionScrollAccumulator()

    /**
     * The mouse check comes first, so a pointer-class event whose first tool is a mouse takes the
     * mouse path even though it would also pass the touch test.
     */
    fun handleTouchEvent(view: android.view.View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Asks the framework to deliver the rest of this gesture without batching, so moves
            // arrive as they happen.
            view.requestUnbufferedDispatch(event)
        }

        if (isMouseLike(event)) {
            return handleMouseTouchEvent(view, event)
        }

        if (!isTouchLike(event)) {
            return false
        }

        val inputEvent = toTouchpadInputEvent(view, event) ?: return false
        return outputCoordinator.dispatchInputEvent(inputEvent)
    }

    /**
     * Only mouse-like sources are handled here, and other actions return false so the view can
     * pass them on.
     */
    fun handleGenericMotionEvent(view: android.view.View, event: MotionEvent): Boolean {
        if (!isMouseLike(event)) {
            return false
        }

        return when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_MOVE,
            -> {
                // The non-short-circuit `or` makes the button sync run even when motion was
                // already dispatched.
                dispatchMouseMotion(view, event) or syncMouseButtons(event)
            }

            MotionEvent.ACTION_SCROLL -> dispatchMouseScroll(event)
            MotionEvent.ACTION_BUTTON_PRESS,
            MotionEvent.ACTION_BUTTON_RELEASE,
            -> {
                // The motion result is ignored here; the press or release is reported as handled
                // only if a mapped button actually changed.
                dispatchMouseMotion(view, event)
                syncMouseButtons(event)
            }

            MotionEvent.ACTION_HOVER_EXIT -> {
                resetMouseState()
                true
            }

            else -> false
        }
    }

    /**
     * Handles mouse events that arrive through the touch path, where ACTION_DOWN and ACTION_UP
     * stand for the primary button.
     */
    private fun handleMouseTouchEvent(view: android.view.View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Releases the buttons still held before the state is forgotten.
            syncMouseButtons(event)
            resetMouseState()
            return true
        }

        dispatchMouseMotion(view, event)
        val buttonHandled = syncMouseButtons(event)
        // Moves are claimed even when rounding suppressed the motion event, so the view keeps
        // receiving the stream.
        return buttonHandled || event.actionMasked == MotionEvent.ACTION_MOVE
    }

    /**
     * Coordinates are clamped to the view; a zero-size view is treated as 1x1, so the reference
     * size is never zero. For example, in a 1920x1080 view, x=-5 becomes 0 and an absolute x of
     * 960.4 is sent as 960.
     */
    private fun dispatchMouseMotion(view: android.view.View, event: MotionEvent): Boolean {
        val safeWidth = max(view.width, 1).toFloat()
        val safeHeight = max(view.height, 1).toFloat()
        val x = event.x.coerceIn(0f, safeWidth)
        val y = event.y.coerceIn(0f, safeHeight)
        val inputConfig = outputCoordinator.currentInputConfig()

        if (inputConfig.mouseMode == MouseMode.ABSOLUTE) {
            lastMouseX = x
            lastMouseY = y
            return outputCoordinator.dispatchInputEvent(
                MousePositionInputEvent(
                    x = x.roundToInt().toSafeShort(),
                    y = y.roundToInt().toSafeShort(),
                    refWidth = safeWidth.toInt().toSafeShort(),
                    refHeight = safeHeight.toInt().toSafeShort(),
                ),
            )
        }

        // Prefer the device's relative axes; otherwise derive deltas from the last position.
        val hasAxisMotion = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X) != 0f ||
            event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y) != 0f
        // Example: last x 100, new x 103.6 and scale 1.5 give dx = 5.4, which is sent as 5.
        // Fractional remainders are dropped and not carried into the next event, because the last
        // position is updated regardless.
        var dx = if (hasAxisMotion) {
            event.getAxisValue(MotionEvent.AXIS_RELATIVE_X)
        } else if (lastMouseX.isNaN()) {
            0f
        } else {
            x - lastMouseX
        }
        var dy = if (hasAxisMotion) {
            event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y)
        } else if (lastMouseY.isNaN()) {
            0f
        } else {
            y - lastMouseY
        }

        lastMouseX = x
        lastMouseY = y

        val scale = inputConfig.touchpad.relativePointerScale
        dx *= scale
        dy *= scale

        val roundedDx = dx.roundToInt()
        val roundedDy = dy.roundToInt()
        // A move that rounds to zero on both axes sends nothing and reports not handled.
        if (roundedDx == 0 && roundedDy == 0) {
            return false
        }

        return outputCoordinator.dispatchInputEvent(
            MouseMoveInputEvent(
                deltaX = roundedDx.toSafeShort(),
                deltaY = roundedDy.toSafeShort(),
            ),
        )
    }

    /**
     * Each axis is processed only when its raw value is non-zero, and the two axes share one
     * handled result.
     */
    private fun dispatchMouseScroll(event: MotionEvent): Boolean {
        var handled = false
        val verticalDelta = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        if (verticalDelta != 0f) {
            val units = verticalScrollAccumulator.consume(verticalDelta)
            var remaining = units.toLong()
            var sent = false
            // Send the accumulated units in chunks that fit into a Short.
            while (remaining != 0L) {
                // Example: 40000 units go out as 32767 then 7233, and -40000 as -32768 then -7232,
                // so the total is preserved exactly.
                val chunk = remaining.coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
                sent = outputCoordinator.dispatchInputEvent(
                    MouseHighResScrollInputEvent(scrollAmount = chunk),
                ) || sent
                remaining -= chunk.toLong()
            }
            // A zero unit count still counts as handled, because the delta was absorbed by the
            // accumulator.
            handled = sent || units == 0 || handled
        }

        val horizontalDelta = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        if (horizontalDelta != 0f) {
            val units = horizontalScrollAccumulator.consume(horizontalDelta)
            var remaining = units.toLong()
            var sent = false
            while (remaining != 0L) {
                val chunk = remaining.coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
                sent = outputCoordinator.dispatchInputEvent(
                    MouseHighResHScrollInputEvent(scrollAmount = chunk),
                ) || sent
                remaining -= chunk.toLong()
            }
            handled = sent || units == 0 || handled
        }
        return handled
    }

    /**
     * Sends an event only if this flag's bit changed; the down state comes from the new mask.
     */
    private fun dispatchMouseButtonChange(
        changedBits: Int,
        buttonState: Int,
        flag: Int,
        button: Byte,
    ): Boolean {
        if ((changedBits and flag) == 0) {
            return false
        }

        return outputCoordinator.dispatchInputEvent(
            MouseButtonInputEvent(
                button = button,
                down = (buttonState and flag) != 0,
            ),
        )
    }

    private fun syncMouseButtons(event: MotionEvent): Boolean {
        // The action adjusts the reported mask: DOWN adds primary, UP and CANCEL clear it, and
        // BUTTON_PRESS and BUTTON_RELEASE apply actionButton. For example, with the last mask at
        // 0, a BUTTON_PRESS of BUTTON_SECONDARY gives mask 2, and a right-button down is sent.
        var buttonState = event.buttonState
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> buttonState = buttonState or MotionEvent.BUTTON_PRIMARY
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> buttonState = buttonState and MotionEvent.BUTTON_PRIMARY.inv()

            MotionEvent.ACTION_BUTTON_PRESS ->
                buttonState = buttonState or event.actionButton

            MotionEvent.ACTION_BUTTON_RELEASE ->
                buttonState = buttonState and event.actionButton.inv()
        }

        val changedBits = lastButtonState xor buttonState
        lastButtonState = buttonState

        var handled = false
        // Only the primary, secondary and tertiary buttons map to surface buttons; other bits are
        // tracked but never forwarded.
        handled = dispatchMouseButtonChange(
            changedBits = changedBits,
            buttonState = buttonState,
            flag = MotionEvent.BUTTON_PRIMARY,
            button = MoonlightSurfaceViewOutputKt.SURFACE_LEFT_MOUSE_BUTTON,
        ) || handled
        handled = dispatchMouseButtonChange(
            changedBits = changedBits,
            buttonState = buttonState,
            flag = MotionEvent.BUTTON_SECONDARY,
            button = MoonlightSurfaceViewOutputKt.SURFACE_RIGHT_MOUSE_BUTTON,
        ) || handled
        handled = dispatchMouseButtonChange(
            changedBits = changedBits,
            buttonState = buttonState,
            flag = MotionEvent.BUTTON_TERTIARY,
            button = MoonlightSurfaceViewOutputKt.SURFACE_MIDDLE_MOUSE_BUTTON,
        ) || handled

        return handled
    }

    /**
     * Forgets held buttons without sending releases, so callers that need releases sync first, as
     * the cancel path does.
     */
    private fun resetMouseState() {
        lastMouseX = Float.NaN
        lastMouseY = Float.NaN
        lastButtonState = 0
    }

    /**
     * The event counts as a mouse if any one test passes: relative mouse source, any
     * position-class source, all SOURCE_MOUSE bits set, or a mouse tool on pointer 0.
     */
    private fun isMouseLike(event: MotionEvent): Boolean {
        val source = event.source
        return source == InputDevice.SOURCE_MOUSE_RELATIVE ||
            (source and InputDevice.SOURCE_CLASS_POSITION) != 0 ||
            (source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
            (event.pointerCount > 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
    }

    /**
     * Requires a pointer-class source and at least one finger, stylus or eraser pointer; the tools
     * of the other pointers are not checked.
     */
    private fun isTouchLike(event: MotionEvent): Boolean {
        if ((event.source and InputDevice.SOURCE_CLASS_POINTER) == 0) {
            return false
        }
        for (pointerIndex in 0 until event.pointerCount) {
            when (event.getToolType(pointerIndex)) {
                MotionEvent.TOOL_TYPE_FINGER,
                MotionEvent.TOOL_TYPE_STYLUS,
                MotionEvent.TOOL_TYPE_ERASER,
                -> return true
            }
        }
        return false
    }

    private fun toTouchpadInputEvent(view: android.view.View, event: MotionEvent): TouchpadInputEvent? {
        // Hover and other actions return null, so the touch call reports them as unhandled.
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> TouchpadEventPhase.DOWN
            MotionEvent.ACTION_POINTER_DOWN -> TouchpadEventPhase.DOWN
            MotionEvent.ACTION_MOVE -> TouchpadEventPhase.MOVE
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            -> TouchpadEventPhase.UP

            MotionEvent.ACTION_CANCEL -> TouchpadEventPhase.CANCEL
            else -> return null
        }

        // For ACTION_MOVE the action index is 0, so the action fields describe the first pointer.
        // The id falls back to -1 and the coordinates to 0 when the index is out of range.
        val safeIndex = event.actionIndex.coerceAtLeast(0)
        val pointerCount = event.pointerCount
        val pointerId = if (pointerCount > 0 && safeIndex < pointerCount) {
            event.getPointerId(safeIndex)
        } else {
            -1
        }

        val x = if (pointerCount > 0 && safeIndex < pointerCount) {
            event.getX(safeIndex)
        } else {
            0f
        }
        val y = if (pointerCount > 0 && safeIndex < pointerCount) {
            event.getY(safeIndex)
        } else {
            0f
        }

        val contacts = when (phase) {
            TouchpadEventPhase.DOWN,
            TouchpadEventPhase.MOVE,
            -> buildContacts(event)

            // The lifting pointer is left out of the contacts. For example, two fingers with a
            // POINTER_UP at index 1 leave only pointer 0, while DOWN includes the new pointer.
            TouchpadEventPhase.UP -> buildContacts(event, actionIndex = safeIndex)
            TouchpadEventPhase.CANCEL -> emptyList()
        }

        return TouchpadInputEvent(
            phase = phase,
            eventTimeMs = event.eventTime,
            actionPointerId = pointerId,
            actionX = x,
            actionY = y,
            refWidth = max(view.width, 1),
            refHeight = max(view.height, 1),
            contacts = contacts,
        )
    }

    /**
     * Contact coordinates are view-relative and are not clamped, unlike the mouse path.
     */
    private fun buildContacts(event: MotionEvent, actionIndex: Int? = null): List<TouchpadContact> {
        val contacts = ArrayList<TouchpadContact>(event.pointerCount)
        for (index in 0 until event.pointerCount) {
            if (actionIndex != null && index == actionIndex) {
                continue
            }
            contacts += TouchpadContact(
                id = event.getPointerId(index),
                x = event.getX(index),
                y = event.getY(index),
            )
        }
        return contacts
    }
}

/**
 * Narrows every position, reference size and delta that is sent as a Short, through the shared
 * conversion in MoonlightSurfaceViewOutputKt.
 */
private fun Int.toSafeShort(): Short = MoonlightSurfaceViewOutputKt.toSafeShort(this)
