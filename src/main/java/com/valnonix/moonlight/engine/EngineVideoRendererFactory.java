/*
 * Creates a VideoDecoderRenderer that draws into the given output target using the given renderer
 * configuration.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.VideoOutputTarget;
import com.limelight.nvstream.av.video.VideoDecoderRenderer;

import kk.l_2;

public interface EngineVideoRendererFactory {
  @l_2
  VideoDecoderRenderer createVideoRenderer(
    @l_2 VideoOutputTarget target,
    @l_2 EngineVideoRendererConfig config
  );
}
