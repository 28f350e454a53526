/*
 * Turns one snapshot of runtime telemetry into a stream adjustment. evaluate checks network drops,
 * client render pressure, frame jitter and round-trip time against fixed thresholds, then either
 * holds the current settings or degrades them. A degrade lowers the bitrate through
 * reducedBitrateKbps and picks FEC and jitter-buffer strategies from the signals that fired.
 * decision packs the result together with the unchanged resolution, frame rate and pacing from the
 * options. The singleton keeps no state, so each evaluation sees only the telemetry passed in.
 */
package com.valnonix.moonlight.sdk;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

public final class StreamAdaptivePolicy {
    private static final int BITRATE_STEP_KBPS = 500;
    private static final double CLIENT_DROP_RATIO_HIGH = 0.03d;
    private static final long MIN_DROP_FRAMES_FOR_HIGH = 5;
    private static final double NETWORK_DROP_RATIO_CRITICAL = 0.1d;
    private static final double NETWORK_DROP_RATIO_HIGH = 0.02d;
    private static final int RTT_CRITICAL_MS = 200;
    private static final int RTT_HIGH_MS = 80;
    /**
     * This is the floor for reductions; a starting bitrate already below it is never raised.
     */
    private static final int MIN_ADAPTIVE_BITRATE_KBPS = 1_000;
    private static final double RENDER_QUEUE_LATENCY_HIGH_MS = 24.0d;
    private static final double AVERAGE_JITTER_HIGH_MS = 4.0d;
    private static final double MAX_JITTER_HIGH_MS = 30.0d;

    @NotNull
    public static final StreamAdaptivePolicy INSTANCE = new StreamAdaptivePolicy();

    private StreamAdaptivePolicy() {
    }

    private final StreamAdaptiveDecision decision(StreamOptions options, StreamAdaptiveAction action, int bitrateKbps, FecStrategy fecStrategy, JitterBufferStrategy jitterBufferStrategy, boolean requestIdr, boolean dropStaleFrames, boolean applyDropStaleFrames, List<String> reasons) {
        // A non-positive packet size falls back to 1392, and reasons are deduplicated in
        // first-seen order. The trailing fields are fixed to "STATELESS" and zeros.
        return new StreamAdaptiveDecision(action, options.getWidth(), options.getHeight(), options.getFps(), bitrateKbps, options.getPacketSize() > 0 ? options.getPacketSize() : 1392, options.getGameOptimization(), options.getFramePacing(), fecStrategy, jitterBufferStrategy, requestIdr, dropStaleFrames, CollectionsKt.distinct(reasons), applyDropStaleFrames, "STATELESS", 0, 0, 0, 0);
    }

    // Halves the bitrate when critical, otherwise takes three quarters; rounded down to the step and kept within [min(bitrate, floor), bitrate].
    private final int reducedBitrateKbps(int bitrateKbps, boolean critical) {
        // Example: 10000 kbps gives 7500, or 5000 when critical. 1500 gives 1125, which rounds
        // down to 1000. 800 gives 600, which rounds to 500 and is then clamped back to 800, so no
        // reduction happens.
        return RangesKt.coerceIn(((((critical ? 1 : 3) * bitrateKbps) / (critical ? 2 : 4)) / BITRATE_STEP_KBPS) * BITRATE_STEP_KBPS, Math.min(bitrateKbps, MIN_ADAPTIVE_BITRATE_KBPS), bitrateKbps);
    }

    @NotNull
    public final StreamAdaptiveDecision evaluate(@NotNull StreamOptions options, @NotNull StreamRuntimeTelemetry telemetry) {
        Intrinsics.checkNotNullParameter(options, "options");
        Intrinsics.checkNotNullParameter(telemetry, "telemetry");
        ArrayList reasons = new ArrayList();
        // Both at least five dropped frames and a ratio of 2 % are needed, so a handful of drops
        // does not count.
        boolean networkDropHigh = telemetry.getNetworkDroppedFrames() >= MIN_DROP_FRAMES_FOR_HIGH && telemetry.networkDropRatio() >= NETWORK_DROP_RATIO_HIGH;
        boolean clientDropHigh = telemetry.clientDropRatio() >= CLIENT_DROP_RATIO_HIGH;
        Double averageFrameIntervalJitterMs = telemetry.getAverageFrameIntervalJitterMs();
        // A missing telemetry value is read as zero, so it never crosses a threshold.
        boolean averageJitterHigh = (averageFrameIntervalJitterMs != null ? averageFrameIntervalJitterMs.doubleValue() : 0.0d) >= AVERAGE_JITTER_HIGH_MS;
        Double maxFrameIntervalJitterMs = telemetry.getMaxFrameIntervalJitterMs();
        boolean jitterHigh = averageJitterHigh || (maxFrameIntervalJitterMs != null ? maxFrameIntervalJitterMs.doubleValue() : 0.0d) >= MAX_JITTER_HIGH_MS;
        Integer estimatedRttMs = telemetry.getEstimatedRttMs();
        boolean rttHigh = (estimatedRttMs != null ? estimatedRttMs.intValue() : 0) >= RTT_HIGH_MS;
        Double renderQueueLatencyMs = telemetry.getRenderQueueLatencyMs();
        boolean renderQueueHigh = (renderQueueLatencyMs != null ? renderQueueLatencyMs.doubleValue() : 0.0d) >= RENDER_QUEUE_LATENCY_HIGH_MS;
        // Jitter alone never causes a degrade; it counts only when another pressure signal is also
        // high.
        boolean presentJitterHigh = jitterHigh && (networkDropHigh || clientDropHigh || renderQueueHigh || rttHigh);
        if (networkDropHigh) {
            reasons.add("NETWORK_DROP_RATIO_HIGH");
        }
        if (clientDropHigh || renderQueueHigh) {
            reasons.add("CLIENT_RENDER_PRESSURE_HIGH");
        }
        if (presentJitterHigh) {
            reasons.add("PRESENT_JITTER_HIGH");
        }
        if (rttHigh) {
            reasons.add("RTT_UNSTABLE");
        }
        if (!reasons.isEmpty()) {
            Integer estimatedRttMs2 = telemetry.getEstimatedRttMs();
            // The critical check uses the 10 % drop ratio without the minimum-frame count, or an
            // RTT of 200 ms or more, and it selects the halving step.
            boolean critical = telemetry.networkDropRatio() >= NETWORK_DROP_RATIO_CRITICAL || (estimatedRttMs2 != null ? estimatedRttMs2.intValue() : 0) >= RTT_CRITICAL_MS;
            int reducedBitrateKbps = reducedBitrateKbps(options.getBitrateKbps(), critical);
            // FEC repair rises on network drops or high RTT, and the jitter buffer expands on
            // those or on present jitter; an IDR is requested only for network drops. If the
            // bitrate could not be lowered, the floor reason is appended instead of the restart
            // reason.
            return decision(options, StreamAdaptiveAction.DEGRADE, reducedBitrateKbps, (!networkDropHigh && !rttHigh) ? FecStrategy.KEEP : FecStrategy.INCREASE_REPAIR, (!networkDropHigh && !presentJitterHigh && !rttHigh) ? JitterBufferStrategy.KEEP : JitterBufferStrategy.EXPAND, networkDropHigh, true, true, CollectionsKt.plus(reasons, reducedBitrateKbps < options.getBitrateKbps() ? "SESSION_RESTART_REQUIRED_FOR_BITRATE_CHANGE" : "ADAPTIVE_BITRATE_FLOOR_REACHED"));
        }
        // dropStaleFrames is passed as true here too, but applyDropStaleFrames is false.
        return decision(options, StreamAdaptiveAction.HOLD, options.getBitrateKbps(), FecStrategy.KEEP, JitterBufferStrategy.KEEP, false, true, false, CollectionsKt.listOf("RUNTIME_STABLE_HOLD"));
    }

    @NotNull
    public final StreamAdaptiveHysteresisController newHysteresisController() {
        return new StreamAdaptiveHysteresisController();
    }
}
