/*
 * Wraps a SurfaceView as a Flutter platform view and reports its surface lifecycle to the video
 * output coordinator under a per-view token. surfaceCreated and surfaceChanged attach a valid
 * surface with a size, surfaceDestroyed only suspends it, and dispose detaches it and then
 * notifies the factory through onDispose. Touch and generic motion events go to an input
 * dispatcher that exists only while native input is enabled. Switching native input replaces the
 * dispatcher and toggles clickability.
 */
package com.valnonix.moonlight.flutter;

import kotlin.jvm.functions.Function1;
import io.flutter.plugin.platform.PlatformView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

final class MoonlightSurfacePlatformView
  implements PlatformView, SurfaceHolder.Callback {
  private final MoonlightVideoOutputCoordinator outputCoordinator;
  private final Function1<? super MoonlightSurfacePlatformView, Unit> onDispose;
  /**
   * A fresh Object, unique to this instance, that keys this view's output in the coordinator.
   */
  private final Object token;
  private final SurfaceView surfaceView;

  private boolean nativeInputEnabled;

  @Nullable private MoonlightSurfaceInputDispatcher inputDispatcher;

  public MoonlightSurfacePlatformView(
    @NotNull Context context,
    @NotNull MoonlightVideoOutputCoordinator outputCoordinator,
    boolean nativeInputEnabled,
    @NotNull Function1<? super MoonlightSurfacePlatformView, Unit> onDispose
  ) {
    this.outputCoordinator = outputCoordinator;
    this.onDispose = onDispose;
    this.token = new Object();
    this.nativeInputEnabled = nativeInputEnabled;
    // Built before the SurfaceView. The event overrides read the field on every event, so a later
    // swap takes effect at once.
    this.inputDispatcher = createInputDispatcher(nativeInputEnabled);
    SurfaceView view = new SurfaceView(context) {
      public boolean onGenericMotionEvent(MotionEvent event) {
        // Copies the field into a local, so a concurrent swap cannot null it between the check and
        // the call. Events the dispatcher does not handle fall back to the default handling.
        MoonlightSurfaceInputDispatcher dispatcher = inputDispatcher;
        if (dispatcher != null && dispatcher.handleGenericMotionEvent(this, event)) {
          return true;
        }
        return super.onGenericMotionEvent(event);
      }

      public boolean onTouchEvent(MotionEvent event) {
        MoonlightSurfaceInputDispatcher dispatcher = inputDispatcher;
        if (dispatcher != null && dispatcher.handleTouchEvent(this, event)) {
          return true;
        }
        return super.onTouchEvent(event);
      }
    };
    view.getHolder().addCallback(this);
    // Keeps the screen on while the view is shown, and lets the view take focus, including in
    // touch mode.
    view.setKeepScreenOn(true);
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    this.surfaceView = view;
    applyNativeInputEnabled(nativeInputEnabled);
  }

  private void applyNativeInputEnabled(boolean enabled) {
    surfaceView.setClickable(enabled);
    surfaceView.setLongClickable(enabled);
  }

  private MoonlightSurfaceInputDispatcher
  createInputDispatcher(boolean enabled) {
    return enabled ? new MoonlightSurfaceInputDispatcher(outputCoordinator) : null;
  }

  private int resolveHeight(@NotNull SurfaceHolder holder) {
    Integer surfaceFrameHeight = holder.getSurfaceFrame().height();
    // When the surface frame reports no height yet, falls back to the view's height, then to 720.
    // resolveWidth falls back the same way, ending at 1280.
    return surfaceFrameHeight > 0 ? surfaceFrameHeight : surfaceView.getHeight() > 0 ? surfaceView.getHeight() : 720;
  }

  private int resolveWidth(@NotNull SurfaceHolder holder) {
    Integer surfaceFrameWidth = holder.getSurfaceFrame().width();
    return surfaceFrameWidth > 0 ? surfaceFrameWidth : surfaceView.getWidth() > 0 ? surfaceView.getWidth() : 1280;
  }
  public void dispose() {
    // The callback is removed first, so a late surface event cannot re-attach the output after it
    // has been detached.
    surfaceView.getHolder().removeCallback(this);
    outputCoordinator.detachSurfaceViewOutput(token);
    onDispose.invoke(this);
  }
  @NotNull public View getView() {
    return surfaceView;
  }

  public void surfaceChanged(
    @NotNull SurfaceHolder holder,
    int format,
    int width,
    int height
  ) {
    Surface surface = holder.getSurface();
    // Unlike surfaceCreated, this uses the width and height that the holder passes in.
    if (surface != null && surface.isValid()) {
      outputCoordinator.attachSurfaceViewOutput(
        token,
        surface,
        width,
        height
      );
    }
  }

  public void surfaceCreated(@NotNull SurfaceHolder holder) {
    Surface surface = holder.getSurface();
    if (surface != null) {
      if (surface.isValid()) {
        outputCoordinator.attachSurfaceViewOutput(
          token,
          surface,
          resolveWidth(holder),
          resolveHeight(holder)
        );

        return;
      }
    }
  }
  public void surfaceDestroyed(@NotNull SurfaceHolder holder) {
    // Only suspends the output; detaching happens in dispose.
    outputCoordinator.suspendSurfaceViewOutput(token);
  }
  public final void updateNativeInputEnabled(boolean enabled) {
    // Does nothing when the value is unchanged, so the existing dispatcher instance is kept.
    if (nativeInputEnabled == enabled) {
      return;
    }
    nativeInputEnabled = enabled;
    inputDispatcher = createInputDispatcher(enabled);
    applyNativeInputEnabled(enabled);
  }
}
