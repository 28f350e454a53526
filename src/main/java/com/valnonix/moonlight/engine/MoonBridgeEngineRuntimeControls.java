/*
 * Carries out runtime controls for a stream. The jitter-buffer and stale-frame settings go to
 * whatever AdaptiveVideoRuntimeControls the supplied function returns at call time, and IDR
 * requests go straight to MoonBridge.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.JitterBufferStrategy;
import com.limelight.nvstream.jni.MoonBridge;

import kk.l_2;

import ld.a_2;

public final class MoonBridgeEngineRuntimeControls implements EngineRuntimeControls {
  @l_2 private final a_2<AdaptiveVideoRuntimeControls> adaptiveVideoRuntimeControls;

  public MoonBridgeEngineRuntimeControls(@l_2 a_2<? extends AdaptiveVideoRuntimeControls> adaptiveVideoRuntimeControls) {
    this.adaptiveVideoRuntimeControls = (a_2<AdaptiveVideoRuntimeControls>) adaptiveVideoRuntimeControls;
  }

  @Override
  public void setJitterBufferStrategy(@l_2 JitterBufferStrategy strategy) {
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
