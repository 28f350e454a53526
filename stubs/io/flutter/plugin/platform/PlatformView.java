/*
 * Stands in for Flutter's PlatformView (io.flutter.plugin.platform): an Android view shown inside
 * the Flutter UI.
 */
package io.flutter.plugin.platform;

import android.view.View;

import androidx.annotation.Nullable;

public interface PlatformView {
    @Nullable
    View getView();

    void dispose();
}
