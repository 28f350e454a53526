/*
 * High-resolution horizontal scroll amount, held as a 16-bit value.
 */
package com.valnonix.moonlight.bridge

data class MouseHighResHScrollInputEvent(
    val scrollAmount: Short,
) : HostInputEvent
