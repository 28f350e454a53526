/*
 * Holds one codec name, format string and bit depth together as an immutable value.
 */
package com.valnonix.moonlight.engine

data class AndroidVideoFormatEvidence(
    val codec: String,
    val format: String,
    val bitDepth: Int,
)
