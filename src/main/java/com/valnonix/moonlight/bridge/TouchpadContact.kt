/*
 * Holds one contact's id and position; the adapter keys contacts by id.
 */
package com.valnonix.moonlight.bridge

data class TouchpadContact(
    val id: Int,
    val x: Float,
    val y: Float
)
