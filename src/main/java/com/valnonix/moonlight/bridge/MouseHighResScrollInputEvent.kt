/*
 * High-resolution vertical scroll amount, held as a 16-bit value.
 */
package com.valnonix.moonlight.bridge

data class MouseHighResScrollInputEvent(
    val scrollAmount: Short,
) : HostInputEvent
