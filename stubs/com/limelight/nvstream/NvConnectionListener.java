/*
 * Stands in for the client library's connection callbacks (com.limelight, not served by any
 * registry): NvConnection reports the stages of a stream's start, its end, and the host's
 * requests (rumble, controller LED, motion sensors, HDR) through it.
 */
package com.limelight.nvstream;

public interface NvConnectionListener {
  void stageStarting(String stage);

  void stageComplete(String stage);

  /** portFlags: MoonBridge port flags of the ports that could not be reached, or 0. */
  void stageFailed(String stage, int portFlags, int errorCode);

  void connectionStarted();

  /** 0 is a normal end; -1 a lost connection. */
  void connectionTerminated(int errorCode);

  /** 0 = okay, 1 = poor. */
  void connectionStatusUpdate(int connectionStatus);

  void displayMessage(String message);

  void displayTransientMessage(String message);

  void rumble(short controllerNumber, short lowFreqMotor, short highFreqMotor);

  void rumbleTriggers(short controllerNumber, short leftTrigger, short rightTrigger);

  void setHdrMode(boolean enabled, byte[] hdrMetadata);

  void setMotionEventState(short controllerNumber, byte motionType, short reportRateHz);

  void setControllerLED(short controllerNumber, byte r, byte g, byte b);

  void setAdaptiveTriggers(short controllerNumber, byte eventFlags, byte typeLeft, byte typeRight, byte[] left, byte[] right);
}
