/*
 * Stands in for Flutter's PlatformViewRegistry (io.flutter.plugin.platform): plugins register view
 * factories by view type; the calling side (tests, the start runner) plays the Dart side's request
 * for a view through createView.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** Returns false, keeping the first factory, when the view type is already registered. */
    public boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /**
     * Dart side: makes a view of {@code viewTypeId} with the creation parameters {@code args}. The
     * caller shows the view (for example in an activity) and disposes of it.
     */
    @NonNull
    public PlatformView createView(@NonNull String viewTypeId, @NonNull Context context, int viewId, @Nullable Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalArgumentException("No factory registered for view type " + viewTypeId);
        }
        return factory.create(context, viewId, args);
    }
}
