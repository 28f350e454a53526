/*
 * Groups the host endpoint, key material, session identifiers and encoding settings for a
 * microphone uplink.
 */
package com.valnonix.moonlight.engine

data class EngineMicUplinkConfig(
    val hostAddress: String,
    val hostPort: Int,
    val riKey: ByteArray,
    val riKeyId: Int,
    val sessionId: Int,
    val micSaltHex: String,
    val bitrate: Int,
    val channels: Int,
)
