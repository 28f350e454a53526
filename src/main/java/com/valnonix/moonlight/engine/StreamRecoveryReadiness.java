/*
 * Result of streamRecoveryReadiness: blocked, waiting for a video output, or ready to recover.
 * ENTRIES is built once from values().
 */
package com.valnonix.moonlight.engine;

import ad.a_2;
import ad.c_2;

public enum StreamRecoveryReadiness {
  INELIGIBLE,
  WAITING_FOR_VIDEO_OUTPUT,
  READY;

  private static final a_2<StreamRecoveryReadiness> ENTRIES = c_2.c(values());

  public static a_2<StreamRecoveryReadiness> getEntries() {
    return ENTRIES;
  }
}
