/*
 * Lists SDK features for one platform as a payload; unless set, FEC and its status feedback
 * default on, while mic uplink and DSCP marking default off.
 */
package com.valnonix.moonlight.sdk

data class SdkCapabilitiesPayload(
    val platform: String,
    val supportsVideoOutput: Boolean,
    val supportsInput: Boolean,
    val supportsRelease: Boolean,
    val supportsStructuredErrors: Boolean,
    val renderingOwnership: String,
    val supportsMicUplink: Boolean = false,
    val micUplinkBackend: String? = null,
    val supportsFec: Boolean = true,
    val supportsFecStatusFeedback: Boolean = true,
    val supportsDscpMarking: Boolean = false,
    val networkQos: Map<String, Any?> = emptyMap()
) : SdkPayload
