/*
 * Carries out runtime controls for a stream. The jitter-buffer and stale-frame settings go to
 * whatever AdaptiveVideoRuntimeControls the supplied function returns at call time, and IDR
 * requests go straight to MoonBridge.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.JitterBufferStrategy;
import com.limelight.nvstream.jni.MoonBridge;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;

public final class MoonBridgeEngineRuntimeControls implements EngineRuntimeControls {
  @NotNull private final Function0<? extends AdaptiveVideoRuntimeControls> adaptiveVideoRuntimeControls;

  public MoonBridgeEngineRuntimeControls(@NotNull Function0<? extends AdaptiveVideoRuntimeControls> adaptiveVideoRuntimeControls) {
    this.adaptiveVideoRuntimeControls = adaptiveVideoRuntimeControls;
  }

  @Override
  public void setJitterBufferStrategy(@NotNull JitterBufferStrategy strategy) {
    // The function is called on every request rather than stored once, so the latest controls
    // object is always used. A null result means the request is dropped without error.
    AdaptiveVideoRuntimeControls currentAdaptiveVideoRuntimeControls =
      this.adaptiveVideoRuntimeControls.invoke();

    if (currentAdaptiveVideoRuntimeControls != null)
      currentAdaptiveVideoRuntimeControls.setJitterBufferStrategy(strategy);
  }

  @Override
  public void requestIdrFrame() {
    // This request does not depend on the adaptive controls, so it is sent even when they are
    // absent.
    MoonBridge.requestIdrFrame();
  }

  @Override
  public void setDropStaleFramesEnabled(boolean enabled) {
    AdaptiveVideoRuntimeControls currentAdaptiveVideoRuntimeControls =
      this.adaptiveVideoRuntimeControls.invoke();
    if (currentAdaptiveVideoRuntimeControls != null)
      currentAdaptiveVideoRuntimeControls.setDropStaleFramesEnabled(enabled);
  }
}
