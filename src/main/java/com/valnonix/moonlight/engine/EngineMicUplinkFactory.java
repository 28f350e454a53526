/*
 * Creates the EngineMicUplink instances the engine uses for microphone capture.
 */
package com.valnonix.moonlight.engine;

import org.jetbrains.annotations.NotNull;

public interface EngineMicUplinkFactory {
  @NotNull
  public EngineMicUplink createMicUplink();
}
