/*
 * Keeps one fixed table of nine stream-recovery retry delays in a singleton, and derives the
 * attempt count and the summed delay totals from that table.
 */
package com.valnonix.moonlight.engine;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

public final class StreamRecoveryRetryPolicy {
  @NotNull
  public static final StreamRecoveryRetryPolicy INSTANCE = new StreamRecoveryRetryPolicy();

  @NotNull
  private static final List<Long> delaysBeforeAttemptMs = CollectionsKt.listOf(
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
  @NotNull
  public final List<Long> getDelaysBeforeAttemptMs() {
    return delaysBeforeAttemptMs;
  }
  /** Sum of the delays before the first five attempts. */
  public final long getGraceWindowScheduledDelayMs() {
    // Sums the delays for the first five attempts: 0 + 500 + 1000 + 2000 + 3000 = 6500 ms.
    return CollectionsKt.sumOfLong(CollectionsKt.take(delaysBeforeAttemptMs, 5));
  }
  public final long getTotalScheduledDelayMs() {
    // Sums all nine delays: 6500 + 4 × 5000 = 26500 ms.
    return CollectionsKt.sumOfLong(delaysBeforeAttemptMs);
  }
}
