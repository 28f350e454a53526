/*
 * Carries the host, app, resolution, frame rate, bitrate, profile and client refresh rate of a
 * stream session as an SdkPayload.
 */
package com.valnonix.moonlight.sdk

data class StreamSessionPayload(
    val host: String,
    val app: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val profile: StreamProfile = StreamProfile.CUSTOM,
    val clientRefreshRateX100: Int = 0
) : SdkPayload {
    /**
     * Fills profile with CUSTOM and clientRefreshRateX100 with 0.
     */
    constructor(
        host: String,
        app: String,
        width: Int,
        height: Int,
        fps: Int,
        bitrateKbps: Int
    ) : this(host, app, width, height, fps, bitrateKbps, StreamProfile.CUSTOM, 0)
}
