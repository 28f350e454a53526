/*
 * Payload naming the host to pair, with an optional computer name.
 */
package com.valnonix.moonlight.sdk

data class PairingPayload(
    val host: String,
    val computerName: String? = null
) : SdkPayload
