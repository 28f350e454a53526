/*
 * Carries a signed scroll amount, in clicks, as a host input event.
 */
package com.valnonix.moonlight.bridge

data class MouseScrollInputEvent(
    val clicks: Byte
) : HostInputEvent
