/*
 * Marker type for input events passed to BridgeApi.dispatchInputEvent; it declares no members.
 */
package com.valnonix.moonlight.bridge;

public interface HostInputEvent {
}
