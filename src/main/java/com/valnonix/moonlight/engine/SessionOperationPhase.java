/*
 * Lists the stages a session goes through, from idle through starting and active to recovering.
 * ENTRIES is built once from values().
 */
package com.valnonix.moonlight.engine;

import ad.a_2;
import ad.c_2;

public enum SessionOperationPhase {
  IDLE,
  STARTING,
  ACTIVE,
  RECOVERING;

  private static final a_2<SessionOperationPhase> ENTRIES = c_2.c(values());

  public static a_2<SessionOperationPhase> getEntries() {
    return ENTRIES;
  }
}
