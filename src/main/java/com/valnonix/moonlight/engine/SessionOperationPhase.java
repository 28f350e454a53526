/*
 * Lists the stages a session goes through, from idle through starting and active to recovering.
 * ENTRIES is built once from values().
 */
package com.valnonix.moonlight.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SessionOperationPhase {
  IDLE,
  STARTING,
  ACTIVE,
  RECOVERING;

  private static final EnumEntries<SessionOperationPhase> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<SessionOperationPhase> getEntries() {
    return ENTRIES;
  }
}
