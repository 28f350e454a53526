/*
 * Result of streamRecoveryReadiness: blocked, waiting for a video output, or ready to recover.
 * ENTRIES is built once from values().
 */
package com.valnonix.moonlight.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StreamRecoveryReadiness {
  INELIGIBLE,
  WAITING_FOR_VIDEO_OUTPUT,
  READY;

  private static final EnumEntries<StreamRecoveryReadiness> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<StreamRecoveryReadiness> getEntries() {
    return ENTRIES;
  }
}
