/*
 * Horizontal scroll step count, narrowed to a byte before dispatch.
 */
package com.valnonix.moonlight.bridge

data class MouseHScrollInputEvent(
    val clicks: Byte,
) : HostInputEvent
