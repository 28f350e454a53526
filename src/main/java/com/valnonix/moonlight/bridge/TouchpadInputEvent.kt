/*
 * Describes one touchpad phase change: the acting pointer, its position, reference size, and the
 * full current contact set.
 */
package com.valnonix.moonlight.bridge

data class TouchpadInputEvent(
    val phase: TouchpadEventPhase,
    val eventTimeMs: Long,
    val actionPointerId: Int,
    val actionX: Float,
    val actionY: Float,
    val refWidth: Int,
    val refHeight: Int,
    val contacts: List<TouchpadContact>
) : HostInputEvent
