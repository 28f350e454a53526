/*
 * Lets the platform supply a fresh AudioRenderer for the engine's audio stream.
 */
package com.valnonix.moonlight.engine;

import com.limelight.nvstream.av.audio.AudioRenderer;

public interface EngineAudioRendererFactory {
  AudioRenderer createAudioRenderer();
}
