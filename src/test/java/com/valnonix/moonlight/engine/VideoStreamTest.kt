/*
 * Runs a stream through EngineFixture with DeviceDecoders.RenderingCodec shadowing the codec and
 * the Choreographer paused. Reading performance-stats then shows frames submitted to and rendered
 * by the declared H264 decoder. Stats are polled through DartSide.await with a five-second limit.
 * The second test uses apply-adaptive-stream to request an IDR frame and to switch the jitter
 * buffer to EXPAND with stale-frame dropping, then resets the strategy.
 */
package com.valnonix.moonlight.engine

import com.valnonix.moonlight.flutter.DartSide
import com.valnonix.moonlight.sdk.PerformanceStatsPayload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The host's video decoded onto the output surface during a stream started through MoonlightSdk. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceDecoders.RenderingCodec::class])
class VideoStreamTest {
    private val fixture = EngineFixture()

    @Before
    fun startStream() {
        DeviceDecoders.declareH264Decoder()
        ShadowChoreographer.setPaused(true) // vsync only as the clock advances
        assertTrue(fixture.startStream().isSuccess)
    }

    @After
    fun close() = fixture.close()

    @Test
    fun renderedFramesRiseDuringTheStream() {
        val first = awaitStats { it.renderedFrames > 0 }
        // Waits for at least five more rendered frames than the first reading, for example 3 and
        // then 8 or more.
        val later = awaitStats { it.renderedFrames >= first.renderedFrames + 5 }
        // More frames were submitted as well, not only rendered.
        assertTrue(later.submittedFrames > first.submittedFrames)
        assertEquals(DeviceDecoders.H264_DECODER, later.videoDecoderName)
        assertEquals(640, later.videoWidth)
    }

    @Test
    fun adaptiveRuntimeControlsReachTheRenderer() {
        awaitStats { it.renderedFrames > 0 }
        // Counts the IDR requests the host has printed so far, so the next await can spot a new
        // one.
        val idrRequests = fixture.host.printed().count { it.contains("IDR frame requested") }
        val expand = mapOf("requestIdr" to true, "jitterBufferStrategy" to "EXPAND", "dropStaleFrames" to true)
        assertTrue(fixture.run("apply-adaptive-stream", *expand.toList().toTypedArray()).isSuccess)
        assertTrue(fixture.await { fixture.host.printed().count { it.contains("IDR frame requested") } > idrRequests })
        // Frames now wait for a vsync that does not come: the newest stay queued, older ones drop.
        val held = awaitStats { it.videoStaleDroppedFrames > 0 }
        // Five more stale frames drop while renderedFrames stays equal across both readings, so
        // nothing is rendered in that time.
        assertEquals(held.renderedFrames, awaitStats { it.videoStaleDroppedFrames >= held.videoStaleDroppedFrames + 5 }.renderedFrames)

        assertTrue(fixture.run("apply-adaptive-stream", "resetJitterBufferStrategy" to true).isSuccess)
        // After the reset, rendering resumes: five more frames than the held count.
        awaitStats { it.renderedFrames >= held.renderedFrames + 5 }
    }

    /** Rendered-frame reports arrive on the main looper, so it is idled while waiting. */
    private fun awaitStats(condition: (PerformanceStatsPayload) -> Boolean): PerformanceStatsPayload {
        // Set on each poll; the value returned is the reading that met the condition.
        lateinit var stats: PerformanceStatsPayload
        DartSide.await({
            stats = fixture.run("performance-stats").data as PerformanceStatsPayload
            condition(stats)
        }, 5_000)
        return stats
    }
}
