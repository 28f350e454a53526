/*
 * Marker type with no members that VideoOutputAware accepts as its output target.
 */
package com.valnonix.moonlight.sdk;

public interface VideoOutputTarget {
}
