/*
 * Checks MoonlightSdk's own argument handling and session bookkeeping against FakeEngine, an
 * EngineAdapter that records each call as a string and returns Result.ok. The first test shows
 * requests refused before they reach the engine, and a release that blocks even status. The second
 * runs a stream with quit-after through an adaptive decision and stop, then checks the engine's
 * call order.
 */
package com.valnonix.moonlight.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Records the calls it gets and succeeds at each. */
class FakeEngine : EngineAdapter {
    /**
     * Calls in the order received, for example "stream localhost Desktop".
     */
    val calls = mutableListOf<String>()

    private fun record(call: String): Result {
        calls += call
        return Result.ok()
    }

    override fun pair(host: String, options: PairOptions) = record("pair $host ${options.pin}")
    override fun listApps(host: String, options: ListOptions) = record("list $host")
    override fun startStream(host: String, app: String, options: StreamOptions) = record("stream $host $app")
    override fun stopStream() = record("stop")
    override fun quit(host: String) = record("quit $host")
    override fun clearPairing() = record("clear")
    override fun release() = record("release")
}

class MoonlightSdkTest {
    @Test
    fun executeRefusesWhatItCannotRun() {
        val engine = FakeEngine()
        val sdk = MoonlightSdk(engine)
        assertEquals(SdkErrorCode.INVALID_ACTION, sdk.execute("dance", emptyMap()).errorCode)
        assertEquals(SdkErrorCode.HOST_NOT_PROVIDED, sdk.execute("pair", mapOf("pin" to "1234")).errorCode)
        // A five-digit PIN is refused as INVALID_PIN.
        assertEquals(SdkErrorCode.INVALID_PIN, sdk.execute("pair", mapOf("host" to "localhost", "pin" to "12345")).errorCode)
        assertEquals(SdkErrorCode.APP_NOT_PROVIDED, sdk.execute("stream", mapOf("host" to "localhost")).errorCode)
        // No stream has started, so the adaptive request is refused.
        assertEquals(SdkErrorCode.NO_ACTIVE_SESSION, sdk.execute("apply-adaptive-stream", emptyMap()).errorCode)
        // None of the refused requests reached the engine.
        assertTrue(engine.calls.isEmpty())

        sdk.release()
        // After release, even status is refused.
        assertEquals(SdkErrorCode.SDK_RELEASED, sdk.execute("status", emptyMap()).errorCode)
    }

    @Test
    fun sessionRunsThroughAdaptiveDecisionAndQuitAfterStop() {
        val engine = FakeEngine()
        val sdk = MoonlightSdk(engine)
        // The action name is trimmed and matched regardless of case.
        val capabilities = sdk.execute(" Capabilities ", emptyMap()).data as SdkCapabilitiesPayload
        // With this engine the capabilities report no input support and the default network QoS.
        assertEquals(false, capabilities.supportsInput)
        assertEquals(MoonlightSdkKt.defaultNetworkQos(), capabilities.networkQos)

        assertEquals(0, sdk.execute("stream", mapOf("host" to "localhost", "app" to "Desktop", "quit-after" to true)).code)
        // The state reads STREAMING as soon as the engine's startStream returns ok.
        assertEquals(StreamState.STREAMING, (sdk.execute("status", emptyMap()).data as SdkStatusPayload).streamState)

        val adaptive = sdk.execute("apply-adaptive-stream", mapOf("decision" to mapOf("action" to "degrade", "targetBitrateKbps" to 4000)))
        val payload = adaptive.data as AdaptiveStreamPayload
        // A degrade to 4000 kbps is reported as needing a session restart.
        assertEquals("session_restart_required", payload.applyMode)
        assertEquals(4000, payload.targetBitrateKbps)

        // With quit-after set, stop also quits the remote app.
        assertEquals("Stream stopped and remote app quit", sdk.execute("stop", emptyMap()).message)
        // The engine receives stop before quit, and quit goes to the stream's host.
        assertEquals(listOf("stream localhost Desktop", "stop", "quit localhost"), engine.calls)
    }
}
