/*
 * Exercises SessionOperationGate and StreamRecoveryRetryPolicy directly, with no host and no
 * Android runtime. The gate test walks one generation from start through connection attempts,
 * activation, recovery and cancellation. The policy test checks the shape of the retry delay
 * schedule.
 */
package com.valnonix.moonlight.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {
    @Test
    fun gateLetsOnlyTheNewestAttemptOfTheCurrentGenerationGoActive() {
        val gate = SessionOperationGate()
        // tryBeginStart returns a generation number, or null while a start is still running.
        val generation = gate.tryBeginStart()!!
        assertNull("a second start is refused while one runs", gate.tryBeginStart())

        val firstAttempt = gate.beginConnectionAttempt(generation)!!
        // Beginning a new attempt in the same generation supersedes the earlier one.
        val secondAttempt = gate.beginConnectionAttempt(generation)!!
        assertFalse("a superseded attempt cannot go active", gate.markActive(generation, firstAttempt))
        assertTrue(gate.markActive(generation, secondAttempt))
        assertEquals(SessionOperationPhase.ACTIVE, gate.phase())

        // Recovery clears the attempt, so the lost connection's late callback is refused.
        assertTrue(gate.tryBeginRecovery(generation))
        assertFalse(gate.markActive(generation, secondAttempt))
        val recoveryAttempt = gate.beginConnectionAttempt(generation)!!
        // Cancelling the recovery attempt leaves the gate in RECOVERING rather than moving it
        // back.
        assertTrue(gate.cancelConnectionAttempt(generation, recoveryAttempt))
        assertFalse("a timed-out attempt cannot go active", gate.markActive(generation, recoveryAttempt))
        assertEquals(SessionOperationPhase.RECOVERING, gate.phase())

        // generation - 1 stands for any generation older than the current one.
        assertFalse("an old generation cannot finish a newer one", gate.finish(generation - 1))
        assertTrue(gate.cancelCurrent())
        assertFalse(gate.isCurrent(generation))
        assertNull("a cancelled generation gets no new attempt", gate.beginConnectionAttempt(generation))
        // After cancelCurrent, a new start is allowed and receives a higher generation.
        assertTrue(gate.tryBeginStart()!! > generation)
    }

    @Test
    fun recoveryScheduleStartsAtOnceAndBacksOff() {
        val policy = StreamRecoveryRetryPolicy.INSTANCE
        // One delay per attempt; a first delay of 0 runs the first retry at once, and sorted order
        // means the delays never shrink.
        assertEquals(policy.delaysBeforeAttemptMs.size, policy.attemptCount)
        assertEquals(0L, policy.delaysBeforeAttemptMs.first())
        assertEquals(policy.delaysBeforeAttemptMs, policy.delaysBeforeAttemptMs.sorted())
        assertEquals(6_500L, policy.graceWindowScheduledDelayMs)
        // Of the 26,500 ms of scheduled delay in total, 6,500 ms fall inside the grace window.
        assertEquals(26_500L, policy.totalScheduledDelayMs)
    }
}
