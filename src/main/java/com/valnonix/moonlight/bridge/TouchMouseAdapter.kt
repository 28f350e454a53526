/*
 * Converts touchpad contact events into host mouse events, sent through inputDispatcher.
 * onTouchpadEvent refreshes the contact map from each event, then routes it to single-pointer
 * tracking, which yields motion, tap clicks and long-press drags, or to a multi-touch gesture,
 * which yields scroll and tap actions and owns input until every contact lifts. Both paths share
 * the left-button state in primaryDragActive and dragLock, and fractional motion and scroll carry
 * over in remainder fields.
 */
package com.valnonix.moonlight.bridge

import com.valnonix.moonlight.sdk.GestureAction
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Turns touchpad contacts into host mouse events: tap, long press drag, right-click time window,
 * two-finger gestures, and configurable absolute/relative mouse modes.
 */
class TouchMouseAdapter(
    private val inputDispatcher: (HostInputEvent) -> Unit,
    config: GestureConfig = GestureConfig()
) {
    constructor(
        sdkBridge: MoonlightBridge,
        config: GestureConfig = GestureConfig()
    ) : this({ event -> sdkBridge.dispatchInputEvent(event) }, config)

    /**
     * Read at each check, so updateConfig applies even mid-gesture.
     */
    private var config: GestureConfig = config
    private val activeContacts = linkedMapOf<Int, TouchpadContact>()
    /**
     * Positions of the first two contacts at gesture start, for judging a two-finger tap.
     */
    private val twoFingerStartPositions = linkedMapOf<Int, TouchpadContact>()
    /**
     * Stays true until every contact lifts or reset runs, so lifting to one finger does not resume
     * pointer tracking.
     */
    private var multiTouchGestureActive = false
    private var twoFingerTapEligible = false
    private var twoFingerScrollConfirmed = false
    private var activePointerId = -1
    private var downTimeMs = 0L
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set only beyond tapMoveThresholdPx from the down point, so jitter still counts as a tap.
     */
    private var pointerMoved = false
    /**
     * Set by leaving the tap radius before the long-press time; rules out both drag and right
     * click.
     */
    private var longPressGestureCancelled = false
    private var primaryDragActive = false
    /**
     * While true the left button stays pressed across gestures.
     */
    private var dragLock = false
    private var twoFingerScrollRemainder = 0f
    private var lastTwoFingerAverageY = 0f
    private var twoFingerGestureStartedAt = 0L
    private var relativeMotionRemainderX = 0f
    private var relativeMotionRemainderY = 0f

    fun updateConfig(config: GestureConfig) {
        this.config = config
    }

    fun onTouchpadEvent(event: TouchpadInputEvent): Boolean {
        // Snapshot used by UP to tell whether other fingers were down.
        val previousContacts = LinkedHashMap(activeContacts)

        return when (event.phase) {
            TouchpadEventPhase.DOWN -> {
                activeContacts.replaceWith(event.contacts)
                if (multiTouchGestureActive) {
                    // A third finger here only cancels the tap; the three-finger action needs a
                    // gesture that starts with three contacts.
                    if (activeContacts.size > 2) twoFingerTapEligible = false
                } else if (activeContacts.size == 1) {
                    startSinglePointerTracking(event.actionPointerId, event.actionX, event.actionY, event.eventTimeMs)
                } else {
                    beginMultiTouchGesture(event.eventTimeMs)
                }
                true
            }

            TouchpadEventPhase.MOVE -> {
                activeContacts.replaceWith(event.contacts)
                if (multiTouchGestureActive) {
                    handleMultiTouchMove()
                    true
                } else if (activePointerId == event.actionPointerId) {
                    // Measured from the last dispatched position, so small moves add up until they
                    // pass MIN_POINTER_DELTA.
                    val dx = event.actionX - lastX
                    val dy = event.actionY - lastY
                    if (distanceFromDown(event.actionX, event.actionY) > config.tapMoveThresholdPx) {
                        // E.g. with a 500 ms long press, leaving the radius at 300 ms gives plain
                        // motion, while holding until 600 ms and then moving presses the left
                        // button to drag.
                        if (!isLongPressComplete(event.eventTimeMs)) longPressGestureCancelled = true
                        pointerMoved = true
                        if (!longPressGestureCancelled && !primaryDragActive && isLongPressComplete(event.eventTimeMs)) {
                            primaryDragActive = true
                            dispatchInputEvent(MouseButtonInputEvent(LEFT_MOUSE_BUTTON, true))
                        }
                    }
                    if (abs(dx) >= MIN_POINTER_DELTA || abs(dy) >= MIN_POINTER_DELTA) {
                        dispatchPointerMotion(event.actionX, event.actionY, dx, dy, event.refWidth, event.refHeight)
                        lastX = event.actionX
                        lastY = event.actionY
                    }
                    true
                } else {
                    // Another pointer's move is consumed only while the tracked one is still down.
                    activeContacts.containsKey(activePointerId)
                }
            }

            TouchpadEventPhase.UP, TouchpadEventPhase.CANCEL -> {
                activeContacts.replaceWith(event.contacts)
                if (multiTouchGestureActive) {
                    if (activeContacts.isNotEmpty()) true else {
                        // A tap needs an UP, no third finger or travel past the two-finger
                        // threshold, and a total time within twoFingerTapTimeoutMs.
                        val endedCleanTap = event.phase == TouchpadEventPhase.UP &&
                            twoFingerTapEligible &&
                            event.eventTimeMs - twoFingerGestureStartedAt <= config.twoFingerTapTimeoutMs
                        val action = config.twoFingerTapAction
                        // State is cleared first; this reset keeps dragLock, so a drag-lock toggle
                        // from the action persists.
                        resetTouchpadState()
                        if (endedCleanTap) triggerGestureAction(action)
                        true
                    }
                } else {
                    // Returns false, keeping tracking, when another pointer lifts while others
                    // were down.
                    if (activePointerId != event.actionPointerId && previousContacts.size > 1) {
                        false
                    } else {
                        val wasPrimaryDrag = primaryDragActive
                        // With tap 200 and long press 500 ms, an unmoved lift at 150 ms
                        // left-clicks, at 300 ms right-clicks, and at 600 ms does nothing.
                        val elapsed = event.eventTimeMs - downTimeMs
                        val shouldRightClick = event.phase == TouchpadEventPhase.UP &&
                            !pointerMoved && !longPressGestureCancelled &&
                            elapsed >= config.tapTimeoutMs && elapsed < config.longPressTimeoutMs
                        val shouldLeftClick = event.phase == TouchpadEventPhase.UP &&
                            !pointerMoved && !shouldRightClick &&
                            elapsed < config.tapTimeoutMs && config.tapClickEnabled
                        // An unlocked drag is released before any click; a locked one stays
                        // pressed.
                        resetSinglePointerState(releasePrimary = wasPrimaryDrag && !dragLock)
                        if (shouldRightClick) sendMouseClick(RIGHT_MOUSE_BUTTON)
                        else if (shouldLeftClick) sendMouseClick(LEFT_MOUSE_BUTTON)
                        true
                    }
                }
            }
        }
    }

    /**
     * Also releases a drag lock, unlike the reset at gesture end.
     */
    fun reset() = resetTouchpadState(releaseLockedDrag = true)

    /**
     * Starts a multi-touch gesture: records start time, average height and first two positions,
     * ends single-pointer tracking (releasing an unlocked drag), and fires the three-finger action
     * when exactly three contacts are down.
     */
    private fun beginMultiTouchGesture(eventTimeMs: Long) {
        multiTouchGestureActive = true
        twoFingerTapEligible = activeContacts.size == 2
        twoFingerScrollConfirmed = false
        twoFingerScrollRemainder = 0f
        twoFingerGestureStartedAt = eventTimeMs
        lastTwoFingerAverageY = averagePointerY()
        twoFingerStartPositions.replaceWith(activeContacts.values.take(2))
        resetSinglePointerState(releasePrimary = primaryDragActive && !dragLock)
        if (activeContacts.size == 3) triggerGestureAction(config.threeFingerTapAction)
    }

    private fun startSinglePointerTracking(pointerId: Int, x: Float, y: Float, eventTimeMs: Long) {
        activePointerId = pointerId
        downTimeMs = eventTimeMs
        downX = x
        downY = y
        lastX = x
        lastY = y
        pointerMoved = false
        longPressGestureCancelled = false
        primaryDragActive = false
        relativeMotionRemainderX = 0f
        relativeMotionRemainderY = 0f
    }

    /**
     * Scrolls with exactly two fingers once the gesture can no longer be a tap.
     */
    private fun handleMultiTouchMove() {
        // lastTwoFingerAverageY is not updated here, so the next two-finger move measures from the
        // last two-finger position.
        if (activeContacts.size != 2) {
            twoFingerTapEligible = false
            twoFingerScrollConfirmed = false
            return
        }
        updateTwoFingerTapEligibility()
        val averageY = averagePointerY()
        val deltaY = averageY - lastTwoFingerAverageY
        lastTwoFingerAverageY = averageY
        // Movement while a tap is still possible is dropped, as the average has already advanced.
        if (!twoFingerScrollConfirmed) {
            if (twoFingerTapEligible) return
            twoFingerScrollConfirmed = true
        }
        if (deltaY == 0f) return
        // Rising fingers give positive values; e.g. a 0.5 px rise adds 2.5, sending 2 and keeping
        // 0.5.
        val normalizedNotches = -deltaY * HIGH_RES_SCROLL_SPEED_FACTOR
        twoFingerScrollRemainder += normalizedNotches
        // Truncates toward zero, so the remainder keeps the travel's sign.
        val whole = twoFingerScrollRemainder.toInt()
        if (whole == 0) return
        twoFingerScrollRemainder -= whole
        dispatchInputEvent(MouseHighResScrollInputEvent(whole.toShort()))
    }

    private fun dispatchInputEvent(event: HostInputEvent) {
        inputDispatcher(event)
    }

    private fun dispatchPointerMotion(
        x: Float,
        y: Float,
        deltaX: Float,
        deltaY: Float,
        refWidth: Int,
        refHeight: Int
    ) {
        // Sends the truncated position with the reference size, ignoring deltas and remainders.
        if (config.absoluteMode) {
            dispatchInputEvent(
                MousePositionInputEvent(
                    x.toInt().toShort(),
                    y.toInt().toShort(),
                    refWidth.toShort(),
                    refHeight.toShort()
                )
            )
            return
        }

        // E.g. at scale 0.3, two 2 px moves give 0.6, nothing sent, then 1.2, sending 1 and
        // keeping 0.2.
        relativeMotionRemainderX += deltaX * config.relativePointerScale
        relativeMotionRemainderY += deltaY * config.relativePointerScale
        val whole = relativeMotionRemainderX.toInt()
        val wholeY = relativeMotionRemainderY.toInt()
        if (whole == 0 && wholeY == 0) return
        relativeMotionRemainderX -= whole
        relativeMotionRemainderY -= wholeY
        dispatchInputEvent(MouseMoveInputEvent(whole.toShort(), wholeY.toShort()))
    }

    private fun averagePointerY(): Float {
        if (activeContacts.isEmpty()) return 0f
        var sum = 0f
        for (contact in activeContacts.values) sum += contact.y
        return sum / activeContacts.size
    }

    /**
     * Once either start contact moves past the threshold, compared squared, the tap is off for the
     * gesture; lifted contacts are skipped.
     */
    private fun updateTwoFingerTapEligibility() {
        if (!twoFingerTapEligible) return
        for ((id, start) in twoFingerStartPositions) {
            val current = activeContacts[id] ?: continue
            val dx = current.x - start.x
            val dy = current.y - start.y
            if (dx * dx + dy * dy > config.twoFingerTapMoveThresholdPx * config.twoFingerTapMoveThresholdPx) {
                twoFingerTapEligible = false
                return
            }
        }
    }

    /**
     * Inclusive: exactly longPressTimeoutMs counts as complete.
     */
    private fun isLongPressComplete(eventTimeMs: Long) =
        eventTimeMs - downTimeMs >= config.longPressTimeoutMs

    private fun triggerGestureAction(action: GestureAction) {
        when (action) {
            GestureAction.NONE -> Unit
            GestureAction.RIGHT_CLICK -> sendMouseClick(RIGHT_MOUSE_BUTTON)
            GestureAction.MIDDLE_CLICK -> sendMouseClick(MIDDLE_MOUSE_BUTTON)
            GestureAction.DRAG_LOCK_TOGGLE -> toggleDragLock()
        }
    }

    private fun sendMouseClick(button: Byte) {
        dispatchInputEvent(MouseButtonInputEvent(button, true))
        dispatchInputEvent(MouseButtonInputEvent(button, false))
    }

    /**
     * Enabling presses the left button, disabling releases it.
     */
    private fun toggleDragLock() {
        dragLock = !dragLock
        dispatchInputEvent(MouseButtonInputEvent(LEFT_MOUSE_BUTTON, dragLock))
    }

    /**
     * Callers pass releasePrimary true only for an unlocked drag.
     */
    private fun resetSinglePointerState(releasePrimary: Boolean = false) {
        if (releasePrimary) dispatchInputEvent(MouseButtonInputEvent(LEFT_MOUSE_BUTTON, false))
        activePointerId = -1
        downTimeMs = 0L
        downX = 0f
        downY = 0f
        lastX = 0f
        lastY = 0f
        pointerMoved = false
        longPressGestureCancelled = false
        primaryDragActive = false
        relativeMotionRemainderX = 0f
        relativeMotionRemainderY = 0f
    }

    /**
     * An unlocked drag is always released; a locked one only with releaseLockedDrag.
     */
    private fun resetTouchpadState(releaseLockedDrag: Boolean = false) {
        if (primaryDragActive && !dragLock) dispatchInputEvent(MouseButtonInputEvent(LEFT_MOUSE_BUTTON, false))
        if (releaseLockedDrag && dragLock) {
            dispatchInputEvent(MouseButtonInputEvent(LEFT_MOUSE_BUTTON, false))
            dragLock = false
        }
        resetSinglePointerState(releasePrimary = false)
        activeContacts.clear()
        twoFingerStartPositions.clear()
        multiTouchGestureActive = false
        twoFingerTapEligible = false
        twoFingerScrollConfirmed = false
        twoFingerScrollRemainder = 0f
        twoFingerGestureStartedAt = 0L
        lastTwoFingerAverageY = 0f
    }

    private fun distanceFromDown(x: Float, y: Float): Float {
        val dx = x - downX
        val dy = y - downY
        return sqrt(dx * dx + dy * dy)
    }
}

/**
 * Minimum per-axis change in px before motion is dispatched.
 */
private const val MIN_POINTER_DELTA = 1.0f
/**
 * High-resolution scroll units per pixel of average vertical travel.
 */
private const val HIGH_RES_SCROLL_SPEED_FACTOR = 5.0f
private const val LEFT_MOUSE_BUTTON: Byte = 1
private const val RIGHT_MOUSE_BUTTON: Byte = 3
private const val MIDDLE_MOUSE_BUTTON: Byte = 2

// Replaces the map's contents with the given contacts, keyed by contact id.
// Contacts with a duplicate id keep the first one's position but the last one's value.
private fun MutableMap<Int, TouchpadContact>.replaceWith(contacts: Collection<TouchpadContact>) {
    clear()
    for (contact in contacts) put(contact.id, contact)
}
