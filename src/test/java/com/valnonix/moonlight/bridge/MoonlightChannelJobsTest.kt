/*
 * Runs channel calls end to end: a handler over the Android bridge from the real factory, talking
 * to the local host that EngineFixture runs. One test writes an input configuration, reads it
 * back, forces a bridge reset and expects the same configuration afterwards. The other pairs,
 * starts a stream, waits until status reports STREAMING, and checks that text input reaches the
 * host. After each test the bridge is released and then the fixture is closed.
 */
package com.valnonix.moonlight.bridge

import android.graphics.SurfaceTexture
import android.view.Surface
import com.valnonix.moonlight.engine.DeviceDecoders
import com.valnonix.moonlight.engine.EngineFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Channel calls over the real bridge, sdk and engine against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class MoonlightChannelJobsTest {
    private val fixture = EngineFixture()
    private val hostSpec = fixture.address
    private val bridge = AndroidMoonlightBridgeFactory(RuntimeEnvironment.getApplication()).create()
    private val handler = MoonlightChannelHandler(bridge)

    @After
    fun tearDown() {
        bridge.release()
        fixture.close()
    }

    /**
     * Every call here expects a map reply, so an error reply, which is a string, fails with
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun call(method: String, args: Map<String, Any?>?) = handler.call(method, args) as Map<String, Any?>

    private fun execute(action: String, args: Map<String, Any?>) = call("execute", mapOf("action" to action, "args" to args))

    @Test
    fun inputConfigSetIsReadBackAlsoAfterAForcedReset() {
        call("setInputConfig", mapOf("mouseMode" to "TOUCHPAD", "touchpad" to mapOf("tapTimeoutMs" to 150, "threeFingerTapAction" to "DRAG_LOCK_TOGGLE")))
        val config = call("getInputConfig", null)
        assertEquals("TOUCHPAD", config["mouseMode"])
        // The timeout sent as the Int 150 is read back as the Long 150L.
        assertEquals(150L, (config["touchpad"] as Map<*, *>)["tapTimeoutMs"])
        assertEquals("DRAG_LOCK_TOGGLE", (config["touchpad"] as Map<*, *>)["threeFingerTapAction"])
        assertEquals(0, call("forceResetBridge", null)["code"])
        assertEquals(config, call("getInputConfig", null))
    }

    @Test
    fun inputReachesTheHostDuringAStream() {
        // The stream needs a declared H.264 decoder and a video surface to decode onto.
        DeviceDecoders.declareH264Decoder()
        bridge.setVideoSurface(Surface(SurfaceTexture(0)))
        assertEquals(0, execute("pair", mapOf("host" to hostSpec, "pin" to EngineFixture.PIN))["code"])
        execute("stream", mapOf("host" to hostSpec, "app" to "Desktop", "width" to 640, "height" to 360, "fps" to 30))
        // fixture.await polls the status action until the stream state reads STREAMING, and its
        // result says whether that happened.
        assertTrue(fixture.await { (execute("status", emptyMap())["data"] as Map<*, *>)["streamState"] == "STREAMING" })
        assertEquals(0, call("sendUtf8Text", mapOf("text" to "hello"))["code"])
        assertTrue(fixture.hostPrinted("input text hello"))
    }
}
