/*
 * Reports whether video output is attached, its kind and bridge ownership; toMap flattens these to
 * string-keyed values.
 */
package com.valnonix.moonlight.bridge

data class VideoOutputState(
    val attached: Boolean,
    val kind: VideoOutputKind,
    val ownedByBridge: Boolean,
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "attached" to attached,
            "kind" to kind.name,
            "ownedByBridge" to ownedByBridge,
        )
    }
}
