/*
 * Stands in for the client library's video sink (com.limelight, not served by any registry): the
 * stream's video decode units (Annex B buffers) go to it. The engine extends it.
 */
package com.limelight.nvstream.av.video;

public abstract class VideoDecoderRenderer {
  /**
   * Prepares a decoder for a MoonBridge.VIDEO_FORMAT_* stream. Returns 0 when ready; a failure
   * returns another value or throws.
   */
  public abstract int setup(int format, int width, int height, int redrawRate);

  public abstract void start();

  public abstract void stop();

  public abstract void cleanup();

  /**
   * One buffer of a frame: bufferType is a MoonBridge.BUFFER_TYPE_*, frameType a
   * MoonBridge.FRAME_TYPE_*, hostLatency the host's processing time in milliseconds.
   * Returns MoonBridge.DR_OK, or DR_NEED_IDR to have the host send an IDR frame.
   */
  public abstract int submitDecodeUnit(byte[] decodeUnitData, int decodeUnitLength, int bufferType,
                                       int frameNumber, int frameType, char hostLatency,
                                       long receiveTimeMs, long enqueueTimeMs);

  /** MoonBridge.CAPABILITY_* bits. */
  public int getCapabilities() {
    return 0;
  }

  public void setHdrMode(boolean enabled, byte[] hdrMetadata) {
  }
}
