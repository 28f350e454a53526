/*
 * Declares fixed microphone-uplink parameters for the engine: sample rate, frame size, bitrate
 * bounds, and the byte sizes of a versioned packet with magic, header, AAD and tag fields.
 */
package com.valnonix.moonlight.engine;

public final class AndroidMicUplinkKt {
  /**
   * At MIC_SAMPLE_RATE of 48000, 960 samples per frame is 20 ms of audio.
   */
  static final int MIC_FRAME_SAMPLES = 960;
  static final int MIC_MAX_BITRATE = 128000;
  static final int MIC_MAX_PACKET_BYTES = 400;
  static final int MIC_MIN_BITRATE = 6000;
  static final int MIC_PACKET_AAD_BYTES = 28;
  static final int MIC_PACKET_HEADER_BYTES = 44;
  // ASCII "HMIC"
  static final int MIC_PACKET_MAGIC = 0x484D4943;
  static final int MIC_PACKET_TAG_BYTES = 16;
  static final int MIC_PACKET_VERSION = 1;
  static final int MIC_SAMPLE_RATE = 48000;
}
