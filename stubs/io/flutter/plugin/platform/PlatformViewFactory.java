/*
 * Stands in for Flutter's PlatformViewFactory (io.flutter.plugin.platform): makes the platform
 * views of one view type.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** Creation parameters travel in memory here, so the codec is not used. */
    public PlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
    }

    /** {@code args} are the creation parameters the Dart side gave for the view. */
    @NonNull
    public abstract PlatformView create(@NonNull Context context, int viewId, @Nullable Object args);
}
