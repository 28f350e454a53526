/*
 * Relative mouse movement, with each axis delta held as a short.
 */
package com.valnonix.moonlight.bridge

data class MouseMoveInputEvent(
    val deltaX: Short,
    val deltaY: Short,
) : HostInputEvent
