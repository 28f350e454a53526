/*
 * The runtime knobs a video renderer takes from the adaptive-stream policy while a stream runs:
 * the jitter buffer strategy and whether stale frames are dropped.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.JitterBufferStrategy;

public interface AdaptiveVideoRuntimeControls {
  void setJitterBufferStrategy(JitterBufferStrategy strategy);

  void setDropStaleFramesEnabled(boolean enabled);
}
