/*
 * Snapshot payload of release, session, video target, stream, pair and list state.
 */
package com.valnonix.moonlight.sdk

data class SdkStatusPayload(
    val released: Boolean,
    val hasActiveSession: Boolean,
    val hasVideoOutputTarget: Boolean,
    val streamState: StreamState,
    val pairState: PairState,
    val listState: ListState
) : SdkPayload
