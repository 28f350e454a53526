/*
 * Creates a VideoDecoderRenderer that draws into the given output target using the given renderer
 * configuration.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.VideoOutputTarget;
import com.limelight.nvstream.av.video.VideoDecoderRenderer;

import org.jetbrains.annotations.NotNull;

public interface EngineVideoRendererFactory {
  @NotNull
  VideoDecoderRenderer createVideoRenderer(
    @NotNull VideoOutputTarget target,
    @NotNull EngineVideoRendererConfig config
  );
}
