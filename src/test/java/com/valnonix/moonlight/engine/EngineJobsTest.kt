/*
 * Runs the pair, list, clear-pairing and stream jobs through EngineFixture's sdk against the
 * StandInHost. Each test checks the SdkErrorCode that a failure maps to, the payload of a success
 * and the order of the recorded events. The last test calls
 * MoonlightEngineAdapter.buildConnectionAttempts directly, using the host store that pairing
 * filled in, to fix the order in which addresses are tried.
 */
package com.valnonix.moonlight.engine

import com.limelight.nvstream.http.ComputerDetails
import com.valnonix.moonlight.sdk.AppListPayload
import com.valnonix.moonlight.sdk.PairingPayload
import com.valnonix.moonlight.sdk.SdkErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    private val fixture = EngineFixture()

    @After
    fun close() = fixture.close()

    @Test
    fun pairRefusesAWrongPinThenPairsOnce() {
        assertEquals(SdkErrorCode.INCORRECT_PIN, fixture.run("pair", "pin" to "9999").errorCode)
        val paired = fixture.run("pair", "pin" to EngineFixture.PIN)
        assertEquals(PairingPayload(fixture.address, "StandInHost"), paired.data)
        assertTrue(fixture.hostPrinted("paired with client"))
        // Once pairing has succeeded, pairing again with the right PIN is refused rather than
        // repeated.
        assertEquals(SdkErrorCode.ALREADY_PAIRED, fixture.run("pair", "pin" to EngineFixture.PIN).errorCode)
        // The failed attempt is the first thing recorded: the host is sought, the pin callback
        // carries the typed "9999", and the state ends at FAILED.
        assertEquals(listOf("pair SEEKING_HOST", "pin 9999", "pair FAILED"), fixture.events.take(3))
    }

    @Test
    fun listReturnsTheHostsApps() {
        fixture.pair()
        val listed = fixture.run("list")
        assertEquals(listOf("Desktop", "Notepad"), (listed.data as AppListPayload).apps.map { it.name })
        assertTrue(fixture.events.containsAll(listOf("list SEEKING_HOST", "list SUCCEEDED")))
    }

    @Test
    fun clearPairingForgetsTheHost() {
        fixture.pair()
        assertTrue(fixture.run("clear-pairing").isSuccess)
        // After clearing, the same host is treated as unpaired, so list is refused.
        assertEquals(SdkErrorCode.NOT_PAIRED, fixture.run("list").errorCode)
        assertTrue(fixture.events.containsAll(listOf("clear CLEARING", "clear SUCCEEDED")))
    }

    @Test
    fun errorsMapToSdkCodes() {
        assertEquals(SdkErrorCode.NOT_PAIRED, fixture.run("list").errorCode)
        fixture.pair()
        assertEquals(SdkErrorCode.APP_NOT_FOUND, fixture.run("stream", "app" to "Solitaire").errorCode)
        // Binds a free port and closes it at once, so nothing is listening there when list tries
        // to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = fixture.sdk.execute("list", mapOf("host" to "localhost:$closedPort"))
        assertEquals(SdkErrorCode.HOST_UNREACHABLE, unreachable.errorCode)
    }

    @Test
    fun connectionAttemptsTryTheTypedAddressBeforeStoredOnes() {
        fixture.pair()
        // A second adapter over the same application context sees the pairing that the fixture's
        // sdk stored.
        val engine = MoonlightEngineAdapter(AndroidEnginePlatformBindings(RuntimeEnvironment.getApplication()))
        val stored = AndroidHostStoreFactory(RuntimeEnvironment.getApplication()).openHostStore()
        // single() fails unless pairing left exactly one stored computer.
        stored.use { store ->
            val record = store.getAllComputers().single()
            // typed is fixture.address parsed as host localhost with the host's port; when a bare
            // name is given, it is tried on 47989.
            val typed = ComputerDetails.AddressTuple("localhost", fixture.host.port())
            // For a typed host:port, the typed address is tried first with the matching stored
            // record, then once more with no record.
            assertEquals(
                listOf(typed to record.uuid, typed to null),
                engine.buildConnectionAttempts(store, fixture.address).map { it.address to it.stored?.uuid }
            )
            // By name: the name itself is tried first, then each stored address with its record.
            assertEquals(
                listOf(ComputerDetails.AddressTuple("StandInHost", 47989) to null, typed to record.uuid, typed to null),
                engine.buildConnectionAttempts(store, "StandInHost").map { it.address to it.stored?.uuid }
            )
        }
    }
}
