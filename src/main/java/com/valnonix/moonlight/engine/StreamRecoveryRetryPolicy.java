package com.valnonix.moonlight.engine;

import java.util.List;

import kk.l_2;

import nc.h0_2;
import nc.r0_2;

/**
 * Fixed schedule for stream recovery: one attempt per list entry, each entry the wait before that
 * attempt.
 */
public final class StreamRecoveryRetryPolicy {
  @l_2
  public static final StreamRecoveryRetryPolicy INSTANCE = new StreamRecoveryRetryPolicy();

  /**
   * The first attempt has no wait. The nine delays add up to 26,500 ms, and the first five add up
   * to 6,500 ms.
   */
  @l_2
  private static final List<Long> delaysBeforeAttemptMs = h0_2.Q(
    0L,
    500L,
    1_000L,
    2_000L,
    3_000L,
    5_000L,
    5_000L,
    5_000L,
    5_000L
  );

  private StreamRecoveryRetryPolicy() {}

  /** Number of attempts to schedule. */
  public final int getAttemptCount() {
    return delaysBeforeAttemptMs.size();
  }

  /** Per-attempt delays (ms). */
  @l_2
  public final List<Long> getDelaysBeforeAttemptMs() {
    return delaysBeforeAttemptMs;
  }
  /** Sum of the delays before the first five attempts. */
  public final long getGraceWindowScheduledDelayMs() {
    return r0_2.J5(r0_2.O5(delaysBeforeAttemptMs, 5));
  }
  public final long getTotalScheduledDelayMs() {
    return r0_2.J5(delaysBeforeAttemptMs);
  }
}
