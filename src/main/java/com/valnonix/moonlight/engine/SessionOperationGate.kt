/*
 * Serialises session lifecycle transitions between IDLE, STARTING, ACTIVE and RECOVERING. Each
 * start takes a fresh operation generation and each connection attempt a fresh attempt generation,
 * and most transitions require the caller's numbers to match the current state, so holders of
 * stale numbers are rejected. Writers hold transitionLock, while phase and isCurrent read the
 * AtomicReference without it, seeing one immutable State snapshot. Expected order: tryBeginStart,
 * beginConnectionAttempt, markActive, then optionally tryBeginRecovery with a new attempt, and
 * finally finish or cancelCurrent.
 */
package com.valnonix.moonlight.engine

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SessionOperationGate {
    data class State(
        val phase: SessionOperationPhase,
        val generation: Long?,
        val connectionAttemptGeneration: Long?
    )

    /**
     * The counters never reset, so numbers are never reused: the first start gets 1, and a start
     * after a cancel gets 2.
     */
    private val nextGeneration = AtomicLong(0L)
    private val nextConnectionAttemptGeneration = AtomicLong(0L)
    private val state = AtomicReference(State(SessionOperationPhase.IDLE, null, null))
    private val transitionLock = Any()

    fun phase(): SessionOperationPhase = state.get().phase

    /**
     * Returns null unless the phase is IDLE, so only one operation exists at a time.
     */
    fun tryBeginStart(): Long? = synchronized(transitionLock) {
        if (state.get().phase != SessionOperationPhase.IDLE) return null
        val generation = nextGeneration.incrementAndGet()
        state.set(State(SessionOperationPhase.STARTING, generation, null))
        generation
    }

    fun beginConnectionAttempt(operationGeneration: Long): Long? = synchronized(transitionLock) {
        val current = state.get()
        // && binds tighter than ||, so this rejects a generation mismatch, or any phase other than
        // STARTING or RECOVERING.
        if (
            current.generation != operationGeneration ||
            current.phase != SessionOperationPhase.STARTING &&
            current.phase != SessionOperationPhase.RECOVERING
        ) {
            return null
        }
        val attemptGeneration = nextConnectionAttemptGeneration.incrementAndGet()
        // Replacing the attempt number makes markActive fail for the listener of any earlier
        // attempt.
        state.set(current.copy(connectionAttemptGeneration = attemptGeneration))
        attemptGeneration
    }

    fun cancelConnectionAttempt(operationGeneration: Long, attemptGeneration: Long): Boolean = synchronized(transitionLock) {
        val current = state.get()
        if (
            current.generation != operationGeneration ||
            current.connectionAttemptGeneration != attemptGeneration ||
            current.phase != SessionOperationPhase.STARTING &&
            current.phase != SessionOperationPhase.RECOVERING
        ) {
            return false
        }
        // The phase stays STARTING or RECOVERING, and only the attempt is cleared.
        state.set(current.copy(connectionAttemptGeneration = null))
        true
    }

    // onMarkedActive runs while the transition lock is still held.
    fun markActive(
        operationGeneration: Long,
        connectionAttemptGeneration: Long,
        onMarkedActive: () -> Unit = {}
    ): Boolean = synchronized(transitionLock) {
        val current = state.get()
        if (
            current.generation != operationGeneration ||
            current.connectionAttemptGeneration != connectionAttemptGeneration ||
            current.phase != SessionOperationPhase.STARTING &&
            current.phase != SessionOperationPhase.RECOVERING
        ) {
            return false
        }
        state.set(
            State(
                phase = SessionOperationPhase.ACTIVE,
                generation = operationGeneration,
                connectionAttemptGeneration = connectionAttemptGeneration
            )
        )
        onMarkedActive()
        true
    }

    fun tryBeginRecovery(operationGeneration: Long): Boolean = synchronized(transitionLock) {
        val current = state.get()
        // Recovery can begin only from ACTIVE. Clearing the attempt makes a late markActive from
        // the old connection fail.
        if (current.generation != operationGeneration || current.phase != SessionOperationPhase.ACTIVE) return false
        state.set(
            State(
                phase = SessionOperationPhase.RECOVERING,
                generation = operationGeneration,
                connectionAttemptGeneration = null
            )
        )
        true
    }

    fun finish(operationGeneration: Long): Boolean = synchronized(transitionLock) {
        val current = state.get()
        // Only the generation is checked, so finish ends the operation from any phase.
        if (current.generation != operationGeneration) return false
        state.set(State(SessionOperationPhase.IDLE, null, null))
        true
    }

    fun cancelCurrent(): Boolean = synchronized(transitionLock) {
        // Ignores generations and resets whatever operation is current.
        if (state.get().phase == SessionOperationPhase.IDLE) return false
        state.set(State(SessionOperationPhase.IDLE, null, null))
        true
    }

    fun isCurrent(operationGeneration: Long, vararg allowedPhases: SessionOperationPhase): Boolean {
        val current = state.get()
        // An empty allowedPhases list accepts any phase. After a reset to IDLE the generation is
        // null, so every number fails.
        return current.generation == operationGeneration &&
            (allowedPhases.isEmpty() || current.phase in allowedPhases)
    }
}
