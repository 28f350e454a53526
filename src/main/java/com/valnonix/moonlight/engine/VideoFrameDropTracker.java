/*
 * Counts the video frames skipped between successive frame numbers, under the object's lock, and
 * keeps a running total until reset.
 */
package com.valnonix.moonlight.engine;

public final class VideoFrameDropTracker {
  private int lastFrameNumber;
  private long droppedFrames;

  public final synchronized long recordFrame(int frameNumber) {
    long missed = 0;
    // A gap counts only after a frame has been seen. For example, last 10 then 14 counts 3 missed;
    // an equal or lower number adds nothing.
    if (lastFrameNumber > 0 && frameNumber > lastFrameNumber + 1) {
      missed = frameNumber - lastFrameNumber - 1;
    }
    if (frameNumber != lastFrameNumber) {
      lastFrameNumber = frameNumber;
    }
    droppedFrames += missed;
    return missed;
  }

  public final synchronized long totalDroppedFrames() {
    return droppedFrames;
  }

  public final synchronized void reset() {
    lastFrameNumber = 0;
    droppedFrames = 0;
  }
}
