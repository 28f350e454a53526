/*
 * Carries a string of typed text as one host input event.
 */
package com.valnonix.moonlight.bridge

data class Utf8TextInputEvent(
    val text: String,
) : HostInputEvent
