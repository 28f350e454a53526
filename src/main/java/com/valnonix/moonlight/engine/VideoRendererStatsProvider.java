package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.PerformanceStatsPayload;
import com.valnonix.moonlight.sdk.StreamState;

import kk.l_2;

/** Supplies renderer metrics for stats snapshots. */
public interface VideoRendererStatsProvider {
  public @l_2 PerformanceStatsPayload snapshot(
    @l_2 StreamState state,
    @l_2 String error
  );
}
