/*
 * Starts a StandInHost on a free loopback port and builds a MoonlightSdk through
 * EngineMoonlightSdkFactory and AndroidEnginePlatformBindings, with a listener that writes each
 * state callback into events as "kind value" text. Tests drive the sdk through run, pair and
 * startStream, which fill in the host address. They then poll with await, hostPrinted and
 * streamStates until the host's printed lines or the recorded events show the expected outcome.
 * close releases the sdk first and then stops the host.
 */
package com.valnonix.moonlight.engine

import android.graphics.SurfaceTexture
import android.view.Surface
import com.valnonix.moonlight.sdk.ClearState
import com.valnonix.moonlight.sdk.ListState
import com.valnonix.moonlight.sdk.MoonlightSdk
import com.valnonix.moonlight.sdk.PairState
import com.valnonix.moonlight.sdk.QuitState
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkListener
import com.valnonix.moonlight.sdk.StreamState
import com.valnonix.standin.StandInHost
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stand-in host on a free loopback port (pairing PIN 1234, apps Desktop and Notepad) and an
 * sdk made as the app makes it: EngineMoonlightSdkFactory over AndroidEnginePlatformBindings.
 */
class EngineFixture : Closeable {
    /**
     * Port 0 lets the system choose a free port, and address reads that port back, so host has to
     * be built before address.
     */
    val host: StandInHost = StandInHost.start("--port", "0", "--pin", PIN, "--apps", "Desktop,Notepad")
    val address = "localhost:${host.port()}"
    /**
     * Declared before sdk because newSdk hands this list to the Recorder while sdk is being
     * initialised; declared after it, the list would still be null at that point.
     */
    val events = CopyOnWriteArrayList<String>()
    val sdk: MoonlightSdk = newSdk()

    fun newSdk(): MoonlightSdk = EngineMoonlightSdkFactory(AndroidEnginePlatformBindings(RuntimeEnvironment.getApplication()))
        .create(Recorder(events))

    /**
     * The host pair comes first in mapOf, so an args pair with the key "host" replaces it, since
     * later keys win.
     */
    fun run(action: String, vararg args: Pair<String, Any?>): Result =
        sdk.execute(action, mapOf("host" to address, *args))

    fun pair(target: MoonlightSdk = sdk) {
        assertTrue(target.execute("pair", mapOf("host" to address, "pin" to PIN)).isSuccess)
    }

    fun startStream(vararg options: Pair<String, Any?>): Result {
        pair()
        // A video output target is set before "stream" runs; it wraps a SurfaceTexture made with
        // texture name 0.
        sdk.setVideoOutputTarget(AndroidSurfaceVideoOutputTarget(Surface(SurfaceTexture(0))))
        return run("stream", "app" to "Desktop", "width" to 640, "height" to 360, "fps" to 30, *options)
    }

    /** Waits up to five seconds for the condition. */
    fun await(condition: () -> Boolean): Boolean {
        // Checks every 20 ms and returns false instead of failing once five seconds pass, which is
        // why callers wrap it in assertTrue.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
        return true
    }

    fun hostPrinted(text: String) = await { host.printed().any { it.contains(text) } }

    /**
     * Keeps the arrival order of stream events; valueOf throws if a recorded name is not a
     * StreamState constant.
     */
    fun streamStates() = events.filter { it.startsWith("stream ") }.map { StreamState.valueOf(it.removePrefix("stream ")) }

    override fun close() {
        // The sdk is released while the host is still up.
        sdk.release()
        host.close()
    }

    /**
     * Ignores stdout and stderr; every other callback adds one line, for example
     * onPairState(FAILED) adds "pair FAILED".
     */
    private class Recorder(private val events: MutableList<String>) : SdkListener {
        override fun onStdout(message: String) {}
        override fun onStderr(message: String) {}
        override fun onStreamState(state: StreamState) { events += "stream $state" }
        override fun onListState(state: ListState) { events += "list $state" }
        override fun onPairState(state: PairState) { events += "pair $state" }
        override fun onPairingPin(host: String, pin: String) { events += "pin $pin" }
        override fun onSessionStarted(app: String) { events += "started $app" }
        override fun onSessionEnded(reason: String) { events += "ended $reason" }
        override fun onQuitState(state: QuitState) { events += "quit $state" }
        override fun onClearState(state: ClearState) { events += "clear $state" }
    }

    companion object {
        const val PIN = "1234"
    }
}
