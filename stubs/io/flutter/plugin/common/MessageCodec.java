/*
 * Stands in for Flutter's MessageCodec (io.flutter.plugin.common). Only the type is used here:
 * messages travel in memory, so nothing is encoded.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
