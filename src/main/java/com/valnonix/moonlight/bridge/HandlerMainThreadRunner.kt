/*
 * Runs a block on a Handler's thread and hands its result or exception back to the caller,
 * blocking the caller until the block finishes.
 */
package com.valnonix.moonlight.bridge

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

class HandlerMainThreadRunner(private val handler: Handler) : MainThreadRunner {
    override fun <T> run(block: () -> T): T {
        // Already on the handler's thread: run inline instead of posting and deadlocking.
        if (Looper.myLooper() == handler.looper) {
            return block()
        }
        var result: T? = null
        var error: Throwable? = null
        // One count, released in finally, so the waiting caller wakes whether the block returns or
        // throws.
        val latch = CountDownLatch(1)
        handler.post {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        // A throwable caught on the handler thread is rethrown here on the calling thread.
        error?.let { throw it }
        return result as T
    }
}
