/*
 * Stands in for Flutter's StandardMessageCodec (io.flutter.plugin.common), the codec a platform
 * view factory names for its creation arguments.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
