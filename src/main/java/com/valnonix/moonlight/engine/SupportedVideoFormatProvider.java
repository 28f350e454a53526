package com.valnonix.moonlight.engine;

/** Supplies the video formats the device supports. */
public interface SupportedVideoFormatProvider {
  public int getSupportedVideoFormats();
}
