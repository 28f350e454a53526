/*
 * Starts real streams of Desktop through EngineFixture, with an H264 decoder declared on the
 * device before each test. Each test checks what the sdk reports and what the StandInHost prints.
 * The tests cover a stream run through to stop with its full state sequence, the microphone
 * uplink, recover_stream, and a quit that is refused to a second client that did not start the
 * app.
 */
package com.valnonix.moonlight.engine

import com.valnonix.moonlight.sdk.PerformanceStatsPayload
import com.valnonix.moonlight.sdk.SdkCapabilitiesPayload
import com.valnonix.moonlight.sdk.SdkErrorCode
import com.valnonix.moonlight.sdk.SdkStatusPayload
import com.valnonix.moonlight.sdk.StreamSessionPayload
import com.valnonix.moonlight.sdk.StreamState.ENDED
import com.valnonix.moonlight.sdk.StreamState.FETCHING_APPS
import com.valnonix.moonlight.sdk.StreamState.RECOVERING
import com.valnonix.moonlight.sdk.StreamState.SEEKING_HOST
import com.valnonix.moonlight.sdk.StreamState.STARTING_SESSION
import com.valnonix.moonlight.sdk.StreamState.STOPPING
import com.valnonix.moonlight.sdk.StreamState.STREAMING
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineStreamTest {
    private val fixture = EngineFixture()

    /**
     * Runs before startStream in every test, so the device's decoder list already holds an H264
     * decoder.
     */
    @Before
    fun declareDecoder() = DeviceDecoders.declareH264Decoder()

    @After
    fun close() = fixture.close()

    @Test
    fun streamRunsUntilStopped() {
        val started = fixture.startStream()
        assertTrue(started.message, started.isSuccess)
        // The bitrate is copied from the payload itself, so only the address, app, 640x360 size
        // and 30 fps are actually compared; bitrateKbps is whatever the engine chose.
        assertEquals(StreamSessionPayload(fixture.address, "Desktop", 640, 360, 30, (started.data as StreamSessionPayload).bitrateKbps), started.data)
        assertTrue(fixture.events.contains("started Desktop"))
        assertTrue((fixture.run("status").data as SdkStatusPayload).hasActiveSession)
        // The host's pictures reach the device's decoder.
        assertTrue(fixture.await { (fixture.run("performance-stats").data as PerformanceStatsPayload).submittedFrames > 0 })
        assertTrue(fixture.run("apply-adaptive-stream").isSuccess)

        assertTrue(fixture.run("stop").isSuccess)
        // The full sequence in order: three setup states, STREAMING, then STOPPING and ENDED after
        // stop.
        assertEquals(listOf(SEEKING_HOST, FETCHING_APPS, STARTING_SESSION, STREAMING, STOPPING, ENDED), fixture.streamStates())
        assertTrue(fixture.hostPrinted("client left the stream"))
    }

    @Test
    fun micUplinkSendsTheMicrophoneToTheHost() {
        val capabilities = fixture.run("capabilities").data as SdkCapabilitiesPayload
        // The capabilities name the microphone backend before any stream exists.
        assertEquals("AUDIO_RECORD_OPUS_AES_GCM_UDP", capabilities.micUplinkBackend)
        assertTrue(fixture.startStream("micUplink" to true).isSuccess)
        assertTrue(fixture.hostPrinted("microphone: 1 packet"))
        // The !! fails the test if the stats carry no microphone state.
        val micState = (fixture.run("performance-stats").data as PerformanceStatsPayload).micUplinkState!!
        // A null lastError means the uplink recorded no error while sending.
        assertEquals(null, micState["lastError"])
    }

    @Test
    fun recoverStreamResumesTheRunningApp() {
        assertTrue(fixture.startStream().isSuccess)
        assertTrue(fixture.run("recover_stream").isSuccess)
        // Polled because the states after recovery arrive after the call returns; the last two
        // must be RECOVERING then STREAMING.
        assertTrue(fixture.await { fixture.streamStates().takeLast(2) == listOf(RECOVERING, STREAMING) })
        assertTrue(fixture.hostPrinted("resuming Desktop"))
    }

    @Test
    fun quitEndsTheAppButOnlyForTheClientThatStartedIt() {
        assertTrue(fixture.startStream().isSuccess)
        // Another client, with its own id, paired with the same host.
        RuntimeEnvironment.getApplication().getSharedPreferences("moonlight_engine_identity", 0).edit().clear().commit()
        val other = fixture.newSdk()
        fixture.pair(other)
        // The second client is paired but did not start the stream, so its quit is refused with
        // NOT_STREAM_REQUESTOR.
        assertEquals(SdkErrorCode.NOT_STREAM_REQUESTOR, other.execute("quit", mapOf("host" to fixture.address)).errorCode)
        other.release()

        // The fixture's own sdk started Desktop, so its quit goes through.
        assertTrue(fixture.run("quit").isSuccess)
        assertTrue(fixture.hostPrinted("quitting Desktop"))
        // containsAll checks only that these events are present, not their order.
        assertTrue(fixture.events.containsAll(listOf("stream ENDED", "quit SENDING", "quit SUCCEEDED")))
    }
}
