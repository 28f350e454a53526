/*
 * Carries a mouse button id and whether it is down or up.
 */
package com.valnonix.moonlight.bridge

data class MouseButtonInputEvent(
    val button: Byte,
    val down: Boolean,
) : HostInputEvent
