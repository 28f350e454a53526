/*
 * Carries an optional pin string, which is null unless one is given.
 */
package com.valnonix.moonlight.sdk

data class PairOptions(
    val pin: String? = null,
)
