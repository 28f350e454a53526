/*
 * Describes one keyboard event sent to the host: key code, direction, modifier and flags, which
 * default to 0.
 */
package com.valnonix.moonlight.bridge

data class KeyboardInputEvent(
    val keyMap: Short,
    val keyDirection: Byte,
    val modifier: Byte,
    val flags: Byte = 0
) : HostInputEvent {
    override fun toString(): String {
        return "KeyboardInputEvent(keyMap=$keyMap, keyDirection=$keyDirection, modifier=$modifier, flags=$flags)"
    }
}
