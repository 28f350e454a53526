/*
 * Stands in for the client library's audio sink (com.limelight, not served by any registry): the
 * stream's decoded PCM audio goes to it. The engine implements it.
 */
package com.limelight.nvstream.av.audio;

public interface AudioRenderer {
  /**
   * Prepares for the stream's audio: audioConfiguration is a MoonBridge.AUDIO_CONFIGURATION_*
   * value (its channel count). Returns 0 when ready, anything else fails the stream's start.
   */
  int setup(int audioConfiguration, int sampleRate, int samplesPerFrame);

  void start();

  void stop();

  /** One frame of interleaved 16-bit samples, samplesPerFrame per channel. */
  void playDecodedAudio(short[] pcm);

  void cleanup();
}
