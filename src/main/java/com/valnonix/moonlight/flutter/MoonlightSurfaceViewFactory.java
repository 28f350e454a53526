/*
 * Creates the surface platform views for Flutter and remembers the most recently created one, so
 * native input can be toggled on it later. Creation params may carry a nativeInputEnabled boolean;
 * a missing or non-boolean value leaves input off. Each view's dispose callback clears the active
 * reference only if that view is still the active one, so disposing an older view does not drop a
 * newer one.
 */
package com.valnonix.moonlight.flutter;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import android.content.Context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import io.flutter.plugin.common.StandardMessageCodec;

public final class MoonlightSurfaceViewFactory extends PlatformViewFactory {
  private final MoonlightVideoOutputCoordinator outputCoordinator;

  /**
   * Read and written without a lock; volatile makes each write visible to later reads on other
   * threads.
   */
  private volatile MoonlightSurfacePlatformView activePlatformView;

  public MoonlightSurfaceViewFactory(
    @NotNull MoonlightVideoOutputCoordinator outputCoordinator
  ) {
    super(StandardMessageCodec.INSTANCE);
    this.outputCoordinator = outputCoordinator;
  }
  @NotNull public PlatformView create(@NotNull Context context, int viewId, @Nullable Object args) {
    boolean nativeInputEnabled = false;
    Map<?, ?> creationParams = args instanceof Map ? (Map<?, ?>) args : null;
    Object nativeInputValue = creationParams != null
      ? creationParams.get("nativeInputEnabled") : null;
    if (nativeInputValue instanceof Boolean) {
      nativeInputEnabled = (Boolean)nativeInputValue;
    }

    MoonlightSurfacePlatformView platformView = new MoonlightSurfacePlatformView(
      context,
      outputCoordinator,
      nativeInputEnabled,
      disposed -> {
        if (activePlatformView == disposed) {
          activePlatformView = null;
        }
        return Unit.INSTANCE;
      }
    );

    activePlatformView = platformView;
    return platformView;
  }
  public final void updateNativeInputEnabled(boolean enabled) {
    // Reads the field once into a local, so a dispose that clears it during the call cannot cause
    // a null dereference.
    MoonlightSurfacePlatformView platformView = activePlatformView;
    if (platformView != null) {
      platformView.updateNativeInputEnabled(enabled);
    }
  }
}
