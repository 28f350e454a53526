/*
 * Exercises the adaptive streaming policy on frame-drop telemetry in two ways. First it evaluates
 * single samples with no memory between them, then it feeds a running series to a hysteresis
 * controller. The stateless checks tie the network drop ratio to a bitrate cut, the repair and
 * jitter-buffer strategies, an IDR request and reason codes, and they show the bitrate floor. The
 * controller checks show a held first sample, spaced IDR requests across lossy samples and a
 * jitter-buffer shrink after a run of clean samples.
 */
package com.valnonix.moonlight.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamAdaptivePolicyTest {
    private val policy = StreamAdaptivePolicy.INSTANCE
    private val options = StreamOptions(bitrateKbps = 6000)

    /**
     * Builds telemetry in which every frame not dropped by the network was rendered; drops(5) is
     * 100 submitted, 95 rendered and 5 dropped, a 5% ratio.
     */
    private fun drops(network: Long, frames: Long = 100) =
        StreamRuntimeTelemetry(submittedFrames = frames, renderedFrames = frames - network, networkDroppedFrames = network)

    @Test
    fun policyDecisions() {
        val stable = policy.evaluate(options, drops(0))
        assertEquals(StreamAdaptiveAction.HOLD, stable.action)
        assertEquals(listOf("RUNTIME_STABLE_HOLD"), stable.reasonCodes)
        assertEquals(1392, stable.targetPacketSize)

        // At 5 of 100 frames dropped, the 6000 Kbps target falls to 4500; at 15 of 100, it falls
        // to 3000, as checked below.
        val lossy = policy.evaluate(options, drops(5))
        assertEquals(StreamAdaptiveAction.DEGRADE, lossy.action)
        assertEquals(4500, lossy.targetBitrateKbps)
        assertEquals(FecStrategy.INCREASE_REPAIR, lossy.fecStrategy)
        assertEquals(JitterBufferStrategy.EXPAND, lossy.jitterBufferStrategy)
        assertTrue(lossy.requestIdr)
        assertEquals(listOf("NETWORK_DROP_RATIO_HIGH", "SESSION_RESTART_REQUIRED_FOR_BITRATE_CHANGE"), lossy.reasonCodes)

        assertEquals(3000, policy.evaluate(options, drops(15)).targetBitrateKbps)
        // Starting at 800 Kbps, a lossy sample cuts nothing further and ends its reasons with the
        // floor code.
        val floor = policy.evaluate(StreamOptions(bitrateKbps = 800), drops(5))
        assertEquals(800, floor.targetBitrateKbps)
        assertEquals("ADAPTIVE_BITRATE_FLOOR_REACHED", floor.reasonCodes.last())
        // Four dropped frames are too few to count, whatever the ratio.
        assertEquals(StreamAdaptiveAction.HOLD, policy.evaluate(options, drops(4, frames = 10)).action)
        // Jitter alone does not degrade.
        assertEquals(
            StreamAdaptiveAction.HOLD,
            policy.evaluate(options, drops(0).copy(averageFrameIntervalJitterMs = 10.0)).action,
        )
    }

    @Test
    fun hysteresisHoldsFirstSampleSpacesIdrAndShrinksAfterStableRun() {
        val controller = policy.newHysteresisController()
        var submitted = 0L
        var dropped = 0L
        // Adds 100 submitted frames and newDrops dropped ones to running totals, so each call
        // passes cumulative counters as a live session would.
        fun next(newDrops: Long): StreamAdaptiveDecision {
            submitted += 100
            dropped += newDrops
            return controller.evaluate(options, StreamRuntimeTelemetry(submittedFrames = submitted, renderedFrames = submitted - dropped, networkDroppedFrames = dropped))
        }

        // The warmup sample holds even though the same 5% loss makes the stateless policy degrade.
        val warmup = next(5)
        assertEquals(StreamAdaptiveAction.HOLD, warmup.action)
        assertEquals(6000, warmup.targetBitrateKbps)
        assertFalse(warmup.requestIdr)
        assertTrue("ADAPTIVE_HYSTERESIS_UNSTABLE_WARMUP" in warmup.reasonCodes)

        val recover = next(5)
        assertEquals(StreamAdaptiveAction.DEGRADE, recover.action)
        assertEquals("RECOVERING", recover.hysteresisState)
        assertTrue(recover.requestIdr)
        // Counters are deltas, so a third lossy sample still degrades, but the IDR is cooling down.
        assertFalse(next(5).requestIdr)

        // Once loss stops, the first two clean samples keep the jitter buffer and the third
        // shrinks it, which moves the state to COOLDOWN.
        assertEquals(JitterBufferStrategy.KEEP, next(0).jitterBufferStrategy)
        assertEquals(JitterBufferStrategy.KEEP, next(0).jitterBufferStrategy)
        val shrink = next(0)
        assertEquals(JitterBufferStrategy.SHRINK, shrink.jitterBufferStrategy)
        assertEquals("COOLDOWN", shrink.hysteresisState)
    }
}
