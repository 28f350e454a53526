/*
 * Declares a source of renderer metrics that builds a stats payload from the stream state and an
 * error string.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.PerformanceStatsPayload;
import com.valnonix.moonlight.sdk.StreamState;

import org.jetbrains.annotations.NotNull;

/** Supplies renderer metrics for stats snapshots. */
public interface VideoRendererStatsProvider {
  public @NotNull PerformanceStatsPayload snapshot(
    @NotNull StreamState state,
    @NotNull String error
  );
}
