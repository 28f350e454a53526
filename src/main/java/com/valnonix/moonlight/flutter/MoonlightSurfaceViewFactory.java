package com.valnonix.moonlight.flutter;

import ac.h_2;
import ac.i_2;

import android.content.Context;

import java.util.Map;

import kk.l_2;
import kk.m_2;

import lc.t2_2;

import wb.o_2;

/**
 * Only the most recently created view is tracked for input toggling.
 */
public final class MoonlightSurfaceViewFactory extends i_2 {
  private final MoonlightVideoOutputCoordinator outputCoordinator;

  /**
   * Volatile so that toggling reads the latest view without taking a lock.
   */
  private volatile MoonlightSurfacePlatformView activePlatformView;

  public MoonlightSurfaceViewFactory(
    @l_2 MoonlightVideoOutputCoordinator outputCoordinator
  ) {
    super(o_2.b);
    this.outputCoordinator = outputCoordinator;
  }
  @l_2 public h_2 create(@l_2 Context context, int viewId, @m_2 Object args) {
    boolean nativeInputEnabled = false;
    // Input is off unless the creation params contain a Boolean under "nativeInputEnabled".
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
        // Only clears the reference if the disposed view is still the active one, so an older view
        // cannot drop a newer one.
        if (activePlatformView == disposed) {
          activePlatformView = null;
        }
        return t2_2.a;
      }
    );

    activePlatformView = platformView;
    return platformView;
  }
  /**
   * With no active view the call is ignored, and the value is not applied to views created later.
   */
  public final void updateNativeInputEnabled(boolean enabled) {
    MoonlightSurfacePlatformView platformView = activePlatformView;
    if (platformView != null) {
      platformView.updateNativeInputEnabled(enabled);
    }
  }
}
