/*
 * Changes a running stream: the jitter buffer strategy, an IDR frame request, and whether stale
 * frames are dropped.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.JitterBufferStrategy;

public interface EngineRuntimeControls {
  void setJitterBufferStrategy(JitterBufferStrategy strategy);

  void requestIdrFrame();

  void setDropStaleFramesEnabled(boolean enabled);
}
