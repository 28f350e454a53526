/*
 * Creates the EngineMicUplink instances the engine uses for microphone capture.
 */
package com.valnonix.moonlight.engine;

import kk.l_2;

public interface EngineMicUplinkFactory {
  @l_2
  public EngineMicUplink createMicUplink();
}
