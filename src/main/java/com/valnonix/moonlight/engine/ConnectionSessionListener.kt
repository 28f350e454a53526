/*
 * Turns the callbacks of one NvConnection attempt into the outcome of a waiting stream start and
 * into the adapter's live session state. A pending start is shared through resultRef and latch:
 * every path that ends the start stores a result only if none is set yet, then counts the latch
 * down. Each callback first checks whether this connection is still adapter.activeConnection.
 * Start-related callbacks on a stale connection complete the start as cancelled, and host requests
 * on one are dropped. Activation goes through sessionOperationGate.markActive so that it only
 * happens while this attempt's generations still match. Once started, termination is passed to
 * adapter.handleConnectionTermination.
 */
package com.valnonix.moonlight.engine

import android.util.Log
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkErrorCode
import com.valnonix.moonlight.sdk.StreamOptions
import com.valnonix.moonlight.sdk.StreamSessionPayload
import com.valnonix.moonlight.sdk.StreamState
import com.limelight.nvstream.NvConnection
import com.limelight.nvstream.NvConnectionListener
import com.limelight.nvstream.av.video.VideoDecoderRenderer
import com.limelight.nvstream.http.NvApp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Callbacks arriving for a connection that is no longer the adapter's active one only complete the pending start.
internal class ConnectionSessionListener(
    private val adapter: MoonlightEngineAdapter,
    private val connection: NvConnection,
    private val resultRef: AtomicReference<Result?>,
    private val emitStartingState: Boolean,
    private val latch: CountDownLatch,
    private val session: MoonlightEngineAdapter.ActiveStreamSession,
    private val connectionAttemptGeneration: Long,
    private val options: StreamOptions,
    private val targetApp: NvApp,
    private val host: String,
    private val emitSessionStartEvent: Boolean,
    private val videoRenderer: VideoDecoderRenderer
) : NvConnectionListener {
    /**
     * Set inside the markActive block and read by connectionTerminated to choose between a start
     * failure and a mid-session termination. It is volatile so that a write made on one callback
     * thread is seen on another.
     */
    @Volatile
    private var started = false

    override fun connectionStarted() {
        if (adapter.activeConnection != connection) {
            completeCancelledStart(resultRef, adapter, latch)
            return
        }
        // The block runs under the gate's transition lock, so the adapter fields are published
        // together with the phase switch to ACTIVE. markActive returns false when the gate's
        // generation or attempt no longer matches, for example after a cancel or a newer attempt.
        val marked = adapter.sessionOperationGate.markActive(
            operationGeneration = session.generation,
            connectionAttemptGeneration = connectionAttemptGeneration
        ) {
            started = true
            adapter.activeStreamSession = session
            adapter.connectionQuality = "OKAY"
            // A mic failure does not fail activation: the uplink is stopped, the error goes to the
            // stderr listener, and streaming still starts.
            runCatching { adapter.startMicUplinkIfNeeded(connection, options) }
                .onFailure {
                    adapter.stopMicUplink()
                    adapter.engineEventListener?.onStderr(
                        "Mic uplink failed during session activation: ${it.message ?: it.javaClass.simpleName}"
                    )
                }
            // compareAndSet keeps any outcome stored earlier. The payload echoes the requested
            // options rather than values negotiated with the host.
            resultRef.compareAndSet(null, Result.ok("Streaming started", StreamSessionPayload(host, targetApp.appName, options.width, options.height, options.fps, options.bitrateKbps, options.profile, options.clientRefreshRateX100)))
            adapter.emitStreamState(StreamState.STREAMING)
            if (emitSessionStartEvent) adapter.emitSessionStarted(targetApp.appName)
            // Counted down last, so the released caller sees the stored result and the STREAMING
            // state already emitted.
            latch.countDown()
        }
        // The gate rejected this attempt, so any adapter fields it may have filled are cleared and
        // the connection is cleaned up before the start is reported as cancelled.
        if (!marked) {
            adapter.activeConnection = null
            adapter.activeVideoRendererStats = null
            adapter.activeVideoRendererTargetUpdater = null
            adapter.activeVideoRuntimeControls = null
            adapter.stopMicUplink()
            adapter.connectionQuality = "UNKNOWN"
            adapter.cleanupInactiveConnection(connection)
            completeCancelledStart(resultRef, adapter, latch)
        }
    }

    override fun stageStarting(stage: String) = Unit

    override fun stageComplete(stage: String) = Unit

    /**
     * Records a STREAM_START_FAILED result and clears the adapter's active-connection fields.
     * FAILED is emitted only when the start announced a starting state.
     */
    override fun stageFailed(stage: String, portFlags: Int, errorCode: Int) {
        if (adapter.activeConnection != connection) {
            completeCancelledStart(resultRef, adapter, latch)
            return
        }
        adapter.emitStreamFailureDiagnostic("Stream failed to start during $stage", portFlags, errorCode)
        adapter.activeConnection = null
        adapter.activeVideoRendererStats = null
        adapter.activeVideoRendererTargetUpdater = null
        adapter.activeVideoRuntimeControls = null
        adapter.stopMicUplink()
        adapter.connectionQuality = "UNKNOWN"
        resultRef.compareAndSet(null, adapter.sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream failed to start during $stage"))
        if (emitStartingState) adapter.emitStreamState(StreamState.FAILED)
        latch.countDown()
    }

    /**
     * Logs first, so stale connections are also recorded with the gate phase at the moment of
     * termination.
     */
    override fun connectionTerminated(errorCode: Int) {
        val currentConnection = adapter.activeConnection == connection
        Log.w(
            "MoonlightEngine",
            "Connection terminated errorCode=$errorCode " +
                "started=$started currentConnection=$currentConnection phase=${adapter.sessionOperationGate.phase()}"
        )
        if (!currentConnection) {
            completeCancelledStart(resultRef, adapter, latch)
            return
        }
        // Termination before activation counts as a start failure. The diagnostic passes 0 for the
        // port flags because this callback carries none.
        if (!started) {
            adapter.emitStreamFailureDiagnostic("Stream failed before start: connection terminated", 0, errorCode)
            adapter.activeConnection = null
            adapter.activeVideoRendererStats = null
            adapter.activeVideoRendererTargetUpdater = null
            adapter.activeVideoRuntimeControls = null
            adapter.connectionQuality = "UNKNOWN"
            adapter.cleanupInactiveConnection(connection)
            resultRef.compareAndSet(null, adapter.sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream terminated with error code $errorCode"))
            if (emitStartingState) adapter.emitStreamState(StreamState.FAILED)
            latch.countDown()
        } else {
            // The session was live, so teardown and any recovery are left to the adapter. If the
            // latch is already at zero, countDown does nothing.
            adapter.handleConnectionTermination(connection, errorCode, session)
            latch.countDown()
        }
    }

    override fun displayMessage(message: String) = Unit

    override fun displayTransientMessage(message: String) = Unit

    override fun rumble(controllerNumber: Short, lowFreqMotor: Short, highFreqMotor: Short) = Unit

    /**
     * Maps 0 to OKAY, 1 to POOR and any other value, such as 2, to UNKNOWN.
     */
    override fun connectionStatusUpdate(connectionStatus: Int) {
        if (adapter.activeConnection != connection) return
        adapter.connectionQuality = when (connectionStatus) {
            0 -> "OKAY"
            1 -> "POOR"
            else -> "UNKNOWN"
        }
    }

    override fun setAdaptiveTriggers(
        controllerNumber: Short,
        eventFlags: Byte,
        typeLeft: Byte,
        typeRight: Byte,
        left: ByteArray,
        right: ByteArray
    ) {
        if (adapter.activeConnection != connection) return
        // Bytes are logged as unsigned, so a byte of -1 appears as 255.
        Log.i(
            "MoonlightEngine",
            "Host requested controller adaptive triggers controller=$controllerNumber " +
                "flags=${eventFlags.toUByte().toInt()} " +
                "leftType=${typeLeft.toUByte().toInt()} " +
                "rightType=${typeRight.toUByte().toInt()}"
        )
        // The arrays are copied so the listener holds its own data, independent of the buffers
        // passed into this callback.
        adapter.controllerAdaptiveTriggerListener?.onControllerAdaptiveTriggers(
            controllerNumber,
            eventFlags,
            typeLeft,
            typeRight,
            left.copyOf(),
            right.copyOf()
        )
    }

    override fun setHdrMode(enabled: Boolean, hdrMetadata: ByteArray?) {
        if (adapter.activeConnection != connection) return
        Log.i(
            "MoonlightEngine",
            "Host display HDR mode ${if (enabled) "enabled" else "disabled"} " +
                "metadataBytes=${hdrMetadata?.size ?: 0}"
        )
        // Uses the renderer bound at construction, which is the one belonging to this connection.
        videoRenderer.setHdrMode(enabled, hdrMetadata)
    }

    override fun setControllerLED(controllerNumber: Short, r: Byte, g: Byte, b: Byte) {
        if (adapter.activeConnection != connection) return
        Log.i(
            "MoonlightEngine",
            "Host requested controller LED controller=$controllerNumber " +
                "rgb=${r.toUByte().toInt()},${g.toUByte().toInt()},${b.toUByte().toInt()}"
        )
        adapter.controllerLedListener?.onControllerLed(controllerNumber, r, g, b)
    }

    override fun setMotionEventState(controllerNumber: Short, motionType: Byte, reportRateHz: Short) {
        if (adapter.activeConnection != connection) return
        Log.i(
            "MoonlightEngine",
            "Host requested motion state controller=$controllerNumber " +
                "motionType=$motionType reportRateHz=$reportRateHz"
        )
        adapter.controllerMotionStateListener?.onControllerMotionState(controllerNumber, motionType, reportRateHz)
    }

    override fun rumbleTriggers(controllerNumber: Short, leftTrigger: Short, rightTrigger: Short) = Unit
}

// Releases the waiting start call with a cancelled result unless an outcome was recorded first.
internal fun completeCancelledStart(
    resultRef: AtomicReference<Result?>,
    adapter: MoonlightEngineAdapter,
    latch: CountDownLatch
) {
    // The latch is counted down even when the result was already set, so a waiter is always
    // released.
    resultRef.compareAndSet(null, adapter.sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled"))
    latch.countDown()
}
