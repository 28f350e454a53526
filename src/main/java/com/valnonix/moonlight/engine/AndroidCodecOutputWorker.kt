/*
 * Runs a drain callback in a loop on one dedicated thread until it is stopped. Each start and each
 * stop bumps a generation counter that the thread checks, so a thread that outlives its stop
 * leaves its loop and cannot clear a newer thread's state. Stops interrupt the thread and join it
 * up to a timeout. They differ in what they report and in whether an action waits for the thread's
 * real exit.
 */
package com.valnonix.moonlight.engine

internal class AndroidCodecOutputWorker(
    private val threadName: String,
    private val dequeueTimeoutUs: Long,
    private val stopJoinTimeoutMs: Long = DEFAULT_STOP_JOIN_TIMEOUT_MS,
    private val drainOutput: (Long) -> Unit,
) {
    @Volatile
    private var running = false

    @Volatile
    private var workerThread: Thread? = null

    private var generation = 0L
    /**
     * Set only on a worker thread, to the generation it started with, so requestStop can spot a
     * stale caller.
     */
    private val executingGeneration = ThreadLocal<Long?>()

    // Actions to run once a worker thread that outlived the stop timeout finally exits; each
    // thread's list is there from its start until it takes the list on exit.
    private val quiescentActionsByThread = hashMapOf<Thread, MutableList<() -> Unit>>()

    val isRunning: Boolean
        @Synchronized get() = running && workerThread?.isAlive == true

    @Synchronized
    fun start() {
        if (running) {
            return
        }

        // For example, the first start makes generation 1, a stop makes it 2 and ends that loop,
        // and a restart makes it 3.
        val generationAtStart = ++generation
        running = true
        val thread = Thread(
            {
                executingGeneration.set(generationAtStart)
                try {
                    while (isGenerationRunning(generationAtStart)) {
                        drainOutput(dequeueTimeoutUs)
                    }
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                } finally {
                    val quiescentActions = synchronized(this) {
                        // A late-exiting old thread must not reset a newer thread's state.
                        if (generation == generationAtStart && workerThread == Thread.currentThread()) {
                            running = false
                            workerThread = null
                        }
                        quiescentActionsByThread.remove(Thread.currentThread()).orEmpty()
                    }
                    executingGeneration.remove()
                    // These run outside the monitor, and runCatching keeps one failing action from
                    // skipping the rest.
                    quiescentActions.forEach { action -> runCatching(action) }
                }
            },
            threadName,
        ).apply {
            priority = (Thread.NORM_PRIORITY + 2).coerceAtMost(Thread.MAX_PRIORITY)
        }
        workerThread = thread
        // Registered before the thread starts, so actions can be queued until the thread's exit
        // takes the list.
        quiescentActionsByThread[thread] = mutableListOf()
        thread.start()
    }

    fun stop(): Boolean {
        val stopRequest = requestStop() ?: return false
        awaitStop(stopRequest.thread)
        clearStoppedThread(stopRequest.thread)
        // True even if the join timed out and the thread still runs.
        return true
    }

    fun stopAndAwaitQuiescence(): Boolean {
        val stopRequest = requestStop() ?: return false
        awaitStop(stopRequest.thread)
        clearStoppedThread(stopRequest.thread)
        // Unlike stop, this is false when the thread outlived the join timeout.
        return stopRequest.thread?.isAlive != true
    }

    /**
     * Runs action now if the thread has exited or is past taking its queued actions, else queues it
     * for the thread's exit; returns true only when run now.
     */
    fun stopAndRunWhenQuiescent(action: () -> Unit): Boolean {
        val stopRequest = requestStop() ?: return false
        val currentThread = stopRequest.thread
        awaitStop(currentThread)

        val runNow = synchronized(this) {
            // When called from the worker itself, awaitStop skips the join, so the list still
            // exists and the action runs at exit.
            val pendingActions = currentThread?.let { quiescentActionsByThread[it] }
            if (pendingActions != null) {
                pendingActions.add(action)
                false
            } else {
                if (workerThread == currentThread) {
                    workerThread = null
                }
                true
            }
        }
        if (runNow) {
            action()
        }
        return runNow
    }

    private fun awaitStop(currentThread: Thread?) {
        // Joining the calling thread would only block for the whole timeout.
        if (currentThread == null || currentThread == Thread.currentThread()) {
            return
        }

        try {
            currentThread.join(stopJoinTimeoutMs)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    @Synchronized
    private fun clearStoppedThread(currentThread: Thread?) {
        if (workerThread == currentThread && currentThread?.isAlive != true) {
            workerThread = null
        }
    }

    @Synchronized
    private fun isGenerationRunning(generationAtStart: Long): Boolean {
        return running && generation == generationAtStart
    }

    @Synchronized
    private fun requestStop(): StopRequest? {
        val currentGeneration = executingGeneration.get()
        // Refuses a stop from a stale worker thread so it cannot end the newer generation.
        if (currentGeneration != null && currentGeneration != generation) {
            return null
        }

        running = false
        generation += 1L
        val currentThread = workerThread
        currentThread?.interrupt()
        return StopRequest(currentThread)
    }

    data class StopRequest(
        val thread: Thread?,
    )

    private companion object {
        const val DEFAULT_STOP_JOIN_TIMEOUT_MS = 1_000L
    }
}
