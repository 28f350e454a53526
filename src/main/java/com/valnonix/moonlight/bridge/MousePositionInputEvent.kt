/*
 * Pointer position plus the reference width and height, all as shorts.
 */
package com.valnonix.moonlight.bridge

data class MousePositionInputEvent(
    val x: Short,
    val y: Short,
    val refWidth: Short,
    val refHeight: Short,
) : HostInputEvent
