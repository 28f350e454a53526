/*
 * Wraps an EngineAdapter behind a facade: string-keyed commands from execute() and typed calls
 * both go to the engine, and calls after release() get an SDK_RELEASED result. Optional
 * capabilities (input, video output, recovery, adaptive control, status, performance) are found
 * with `as?` casts at each call; without them a call returns a fallback value or an error code.
 * The SDK keeps its own stream, pair and list states and the context of the last stream started.
 * When the engine lacks EngineEventAware, stream() and stopStream() produce the stream state
 * changes themselves. Adaptive decisions and stopStream's quit-after-stop both depend on the
 * context that a successful stream() records.
 */
package com.valnonix.moonlight.sdk

import com.valnonix.moonlight.sdk.MoonlightSdkKt.CLI_DOCUMENTED_SUDOVDA_MAX_FPS
import com.valnonix.moonlight.sdk.MoonlightSdkKt.CLI_WARNING_MIN_FPS
import com.valnonix.moonlight.sdk.MoonlightSdkKt.adaptiveControlsPayload
import com.valnonix.moonlight.sdk.MoonlightSdkKt.defaultNetworkQos
import com.valnonix.moonlight.sdk.MoonlightSdkKt.requiresRuntimeControl
import com.valnonix.moonlight.sdk.MoonlightSdkKt.requiresSessionRestart
import com.valnonix.moonlight.sdk.MoonlightSdkKt.toAdaptiveDecision
import java.security.SecureRandom
import java.util.Random

/**
 * Owns the stream context and the two adaptive controllers, and mirrors engine events to the
 * optional listener; most public calls return a Result rather than throwing.
 */
class MoonlightSdk(
    private val engine: EngineAdapter,
    private val listener: SdkListener? = null,
) {
    /**
     * Host, app and options of the stream most recently started with success; stopStream() reads
     * quitAfter from it, and adaptive evaluation uses its options as the baseline.
     */
    data class ActiveStreamContext(
        val host: String,
        val app: String,
        val options: StreamOptions,
    )

    /**
     * Set only by a successful stream(); cleared by a failed stream(), a successful stop or quit,
     * release(), or a session-ended event that arrives outside stopStream().
     */
    @Volatile
    private var activeStreamContext: ActiveStreamContext? = null

    /**
     * Once set by release() nothing shown resets it, so the instance cannot be reused; getters
     * such as getStatus() and getCapabilities() still answer.
     */
    @Volatile
    private var released = false

    /**
     * True only while engine.stopStream() runs, so that a session-ended event fired from inside
     * that call keeps the context.
     */
    @Volatile
    private var stopInProgress = false

    /**
     * Local copy returned by getInputConfig() when the engine is not InputConfigurable or returns
     * null.
     */
    private var inputConfig: InputConfig = InputConfig()
    /**
     * Computed once at construction; when true, stream() and stopStream() leave the state
     * transitions after SEEKING_HOST to the engine's own events.
     */
    private val engineProvidesEvents = engine is EngineEventAware
    @Volatile
    private var streamState: StreamState = StreamState.IDLE
    @Volatile
    private var pairState: PairState = PairState.IDLE
    @Volatile
    private var listState: ListState = ListState.IDLE
    /**
     * Drives the decisions that applyAdaptiveDecision() acts on; it is reset whenever the stream
     * context is set or cleared, so each stream starts from a fresh evaluation state.
     */
    private val adaptiveHysteresisController = StreamAdaptivePolicy.INSTANCE.newHysteresisController()
    /**
     * Used only by getPerformanceStats() for previews, so reading stats never calls evaluate on
     * adaptiveHysteresisController; it is reset at the same points.
     */
    private val adaptivePreviewController = StreamAdaptivePolicy.INSTANCE.newHysteresisController()
    /**
     * Receives engine callbacks and passes each one on to the listener; only stream-state and
     * session-ended events also change SDK state.
     */
    private val engineEventForwarder = object : EngineEventListener {
        override fun onStreamState(state: StreamState) {
            // Stored before the listener is called, so a listener that calls getStatus() sees the
            // new state.
            streamState = state
            listener?.onStreamState(state)
        }

        override fun onSessionStarted(app: String) {
            listener?.onSessionStarted(app)
        }

        override fun onSessionEnded(reason: String) {
            // While stopStream() runs, the context is kept so a requested quit can still use it.
            if (!stopInProgress) {
                activeStreamContext = null
                adaptiveHysteresisController.reset()
                adaptivePreviewController.reset()
            }
            // The listener hears about the session ending even during a stop, when the context was
            // kept.
            listener?.onSessionEnded(reason)
        }

        override fun onStdout(message: String) {
            listener?.onStdout(message)
        }

        override fun onStderr(message: String) {
            listener?.onStderr(message)
        }
    }

    /**
     * Registers the forwarder only when the engine can emit events; release() unregisters it with
     * null.
     */
    init {
        (engine as? EngineEventAware)?.setEngineEventListener(engineEventForwarder)
    }

    /**
     * The action is trimmed and lowercased first, so " STATUS " selects status; several spellings
     * map to the adaptive and recovery commands, and anything unmatched gives INVALID_ACTION.
     */
    fun execute(action: String, args: Map<String, Any?>): Result {
        if (released) return releasedError()
        return when (action.trim().lowercase()) {
            "capabilities" -> Result.ok(data = getCapabilities())
            "status" -> Result.ok(data = getStatus())
            "pair" -> pair(args)
            "list" -> listApps(args)
            "stream" -> stream(args)
            "apply-adaptive-stream", "apply_adaptive_stream", "applyadaptivestream", "apply-adaptive-decision" -> applyAdaptiveDecision(args)
            "stop" -> stopStream()
            "recover_stream", "recover-stream", "recoverstream" -> recoverStream()
            "quit" -> quit(args)
            "clear-pairing" -> clearPairing()
            "performance-stats" -> Result.ok(data = getPerformanceStats())
            else -> Result.error(SdkErrorCode.INVALID_ACTION)
        }
    }

    /**
     * The engine's config wins; the stored copy is used when the engine cannot be configured or
     * returns null.
     */
    fun getInputConfig(): InputConfig {
        val configurable = engine as? InputConfigurable
        return configurable?.getInputConfig() ?: inputConfig
    }

    fun setInputConfig(config: InputConfig) {
        if (released) return
        // Stored even when the engine cannot take it, so getInputConfig() still returns what was
        // set.
        inputConfig = config
        val configurable = engine as? InputConfigurable ?: return
        configurable.setInputConfig(config)
    }

    fun setVideoOutputTarget(target: VideoOutputTarget?) {
        if (released) return
        (engine as? VideoOutputAware)?.setVideoOutputTarget(target)
    }

    /**
     * An engine without recovery support gets NO_ACTIVE_SESSION rather than a not-supported code;
     * otherwise the engine's result is returned unchanged.
     */
    fun recoverStream(): Result {
        if (released) return releasedError()
        val aware = engine as? StreamRecoveryAware
            ?: return Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
        return aware.recoverStream()
    }

    fun setControllerMotionStateListener(listener: ControllerMotionStateListener?) {
        if (released) return
        (engine as? ControllerMotionStateAware)?.setControllerMotionStateListener(listener)
    }

    fun setControllerLedListener(listener: ControllerLedListener?) {
        if (released) return
        (engine as? ControllerLedAware)?.setControllerLedListener(listener)
    }

    fun setControllerAdaptiveTriggerListener(listener: ControllerAdaptiveTriggerListener?) {
        if (released) return
        (engine as? ControllerAdaptiveTriggerAware)?.setControllerAdaptiveTriggerListener(listener)
    }

    /**
     * Every input sender follows one pattern: INPUT_NOT_SUPPORTED when the engine lacks the
     * interface, and NO_ACTIVE_SESSION when the engine returns false.
     */
    fun sendControllerInput(
        controllerNumber: Short,
        activeGamepadMask: Short,
        buttonFlags: Int,
        leftTrigger: Byte,
        rightTrigger: Byte,
        leftStickX: Short,
        leftStickY: Short,
        rightStickX: Short,
        rightStickY: Short,
    ): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendControllerInput(
            controllerNumber,
            activeGamepadMask,
            buttonFlags,
            leftTrigger,
            rightTrigger,
            leftStickX,
            leftStickY,
            rightStickX,
            rightStickY,
        )
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    /**
     * Controller arrival and motion events need ControllerInputExtensions, not InputAware, so an
     * engine may support basic input without them.
     */
    fun sendControllerArrivalEvent(
        controllerNumber: Byte,
        controllerType: Short,
        capabilities: Byte,
        supportedButtons: Int,
        motionCapabilities: Short,
    ): Result {
        if (released) return releasedError()
        val aware = engine as? ControllerInputExtensions
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendControllerArrivalEvent(
            controllerNumber,
            controllerType,
            capabilities,
            supportedButtons,
            motionCapabilities,
        )
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendControllerMotionEvent(controllerNumber: Byte, motionType: Byte, x: Float, y: Float, z: Float): Result {
        if (released) return releasedError()
        val aware = engine as? ControllerInputExtensions
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendControllerMotionEvent(controllerNumber, motionType, x, y, z)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendKeyboardInput(keyCode: Short, keyAction: Byte, modifiers: Byte, flags: Byte): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendKeyboardInput(keyCode, keyAction, modifiers, flags)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseMove(deltaX: Short, deltaY: Short): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseMove(deltaX, deltaY)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMousePosition(x: Short, y: Short, referenceWidth: Short, referenceHeight: Short): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMousePosition(x, y, referenceWidth, referenceHeight)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseButton(button: Byte, pressed: Boolean): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseButton(button, pressed)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseScroll(amount: Byte): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseScroll(amount)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseHighResScroll(amount: Short): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseHighResScroll(amount)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseHScroll(amount: Byte): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseHScroll(amount)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendMouseHighResHScroll(amount: Short): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendMouseHighResHScroll(amount)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    fun sendUtf8Text(text: String): Result {
        if (released) return releasedError()
        val aware = engine as? InputAware
            ?: return Result.error(SdkErrorCode.INPUT_NOT_SUPPORTED)
        val sent = aware.sendUtf8Text(text)
        return if (sent) Result.ok() else Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
    }

    /**
     * Provider answers win; without a provider, video and input support come from interface
     * checks, FEC and FEC feedback default to true, and mic uplink and DSCP default to false.
     */
    fun getCapabilities(): SdkCapabilitiesPayload {
        val provider = engine as? EngineCapabilitiesProvider
        return SdkCapabilitiesPayload(
            platform = provider?.platformName() ?: "unknown",
            supportsVideoOutput = provider?.supportsVideoOutput() ?: (engine is VideoOutputAware),
            supportsInput = provider?.supportsInput() ?: (engine is InputAware),
            supportsRelease = true,
            supportsStructuredErrors = true,
            renderingOwnership = "sdk_renders_host_provides_output_target",
            supportsMicUplink = provider?.supportsMicUplink() ?: false,
            micUplinkBackend = provider?.micUplinkBackend(),
            supportsFec = provider?.supportsFec() ?: true,
            supportsFecStatusFeedback = provider?.supportsFecStatusFeedback() ?: true,
            supportsDscpMarking = provider?.supportsDscpMarking() ?: false,
            networkQos = provider?.networkQos() ?: defaultNetworkQos(),
        )
    }

    /**
     * Without an active context the engine's stats are returned as they are; otherwise the
     * engine's own decision is kept, and only when it is null is a preview computed from the same
     * stats.
     */
    fun getPerformanceStats(): PerformanceStatsPayload {
        val tracked = readPerformanceStats()
        val previewContext = activeStreamContext ?: return tracked
        val adaptiveDecisionPreview = tracked.adaptiveDecision ?: adaptivePreviewController.evaluate(
            previewContext.options,
            StreamRuntimeTelemetry.fromPerformanceStats(tracked),
        )
        return tracked.copy(adaptiveDecision = adaptiveDecisionPreview)
    }

    /**
     * Reports released if either the SDK or the engine says so; session and video-target flags
     * default to false when the engine gives no status.
     */
    fun getStatus(): SdkStatusPayload {
        val provider = engine as? EngineStatusProvider
        return SdkStatusPayload(
            released = released || (provider?.isReleased() ?: false),
            hasActiveSession = provider?.hasActiveSession() ?: false,
            hasVideoOutputTarget = provider?.hasVideoOutputTarget() ?: false,
            streamState = streamState,
            pairState = pairState,
            listState = listState,
        )
    }

    /**
     * A second call returns ok with a message and does nothing else. The first marks the SDK
     * released before clearing context, controllers and states, and before detaching the output
     * target and every listener from the engine. That way the engine's release result is returned
     * while the SDK stays released, even if the engine fails.
     */
    fun release(): Result {
        if (released) {
            return Result.ok("SDK already released")
        }
        released = true
        activeStreamContext = null
        adaptiveHysteresisController.reset()
        adaptivePreviewController.reset()
        stopInProgress = false
        streamState = StreamState.IDLE
        pairState = PairState.IDLE
        listState = ListState.IDLE
        (engine as? VideoOutputAware)?.setVideoOutputTarget(null)
        (engine as? ControllerMotionStateAware)?.setControllerMotionStateListener(null)
        (engine as? EngineEventAware)?.setEngineEventListener(null)
        (engine as? ControllerLedAware)?.setControllerLedListener(null)
        (engine as? ControllerAdaptiveTriggerAware)?.setControllerAdaptiveTriggerListener(null)
        return engine.release()
    }

    /**
     * Sets SEEKING_HOST, then SUCCEEDED or FAILED from result code 0 or not; each field is updated
     * before its listener call.
     */
    fun listApps(host: String, options: ListOptions = ListOptions()): Result {
        if (released) return releasedError()
        listState = ListState.SEEKING_HOST
        listener?.onListState(ListState.SEEKING_HOST)
        val result = engine.listApps(host, options)
        if (result.code == 0) {
            listState = ListState.SUCCEEDED
            listener?.onListState(ListState.SUCCEEDED)
        } else {
            listState = ListState.FAILED
            listener?.onListState(ListState.FAILED)
        }
        return result
    }

    /**
     * The PIN is settled and announced to the listener before the engine is asked to pair, so the
     * user can enter it on the host while pairing runs.
     */
    fun pair(host: String, options: PairOptions = PairOptions()): Result {
        if (released) return releasedError()
        pairState = PairState.SEEKING_HOST
        listener?.onPairState(PairState.SEEKING_HOST)
        val effectiveOptions = ensurePairPin(host, options)
        val result = engine.pair(host, effectiveOptions)
        if (result.code == 0) {
            pairState = PairState.SUCCEEDED
            listener?.onPairState(PairState.SUCCEEDED)
        } else {
            pairState = PairState.FAILED
            listener?.onPairState(PairState.FAILED)
        }
        return result
    }

    /**
     * Only SEEKING_HOST is emitted here when the engine has events. Without events, success
     * produces STREAMING and onSessionStarted, and failure produces FAILED. Both controllers are
     * reset on either outcome.
     */
    fun stream(host: String, app: String, options: StreamOptions): Result {
        if (released) return releasedError()
        streamState = StreamState.SEEKING_HOST
        listener?.onStreamState(StreamState.SEEKING_HOST)
        val result = engine.startStream(host, app, options)
        if (result.code == 0) {
            activeStreamContext = ActiveStreamContext(host, app, options)
            adaptiveHysteresisController.reset()
            adaptivePreviewController.reset()
        } else {
            activeStreamContext = null
            adaptiveHysteresisController.reset()
            adaptivePreviewController.reset()
        }
        if (result.code != 0 && !engineProvidesEvents) {
            streamState = StreamState.FAILED
            listener?.onStreamState(StreamState.FAILED)
        } else if (result.code == 0 && !engineProvidesEvents) {
            streamState = StreamState.STREAMING
            listener?.onStreamState(StreamState.STREAMING)
            listener?.onSessionStarted(app)
        }
        return result
    }

    /**
     * The context is read before the engine stops so that quitAfter can still be honoured. A
     * failed stop returns the engine's result and keeps the context. A successful stop with
     * quitAfter also quits the remote app and merges both outcomes.
     */
    fun stopStream(): Result {
        if (released) return releasedError()
        if (!engineProvidesEvents) {
            streamState = StreamState.STOPPING
            listener?.onStreamState(StreamState.STOPPING)
        }
        val context = activeStreamContext
        // The finally block clears the flag even if the engine throws, so later session-ended
        // events clear the context again.
        val result = try {
            stopInProgress = true
            engine.stopStream()
        } finally {
            stopInProgress = false
        }
        if (result.code != 0) {
            return result
        }
        activeStreamContext = null
        adaptiveHysteresisController.reset()
        adaptivePreviewController.reset()
        // With no context recorded there is no host to quit, so the stop result is returned alone.
        if (context == null || !context.options.quitAfter) {
            return result
        }
        // performQuit clears the context a second time on success; this is harmless because it was
        // already cleared above.
        val quitResult = performQuit(context.host, emitStateUpdates = true)
        return if (quitResult.code == 0) {
            Result.ok("Stream stopped and remote app quit")
        } else {
            partialQuitFailure(quitResult)
        }
    }

    fun quit(host: String): Result {
        if (released) return releasedError()
        return performQuit(host, emitStateUpdates = true)
    }

    /**
     * No pairing state is stored; progress is only reported to the listener, as CLEARING followed
     * by SUCCEEDED or FAILED.
     */
    fun clearPairing(): Result {
        if (released) return releasedError()
        listener?.onClearState(ClearState.CLEARING)
        val result = engine.clearPairing()
        if (result.code == 0) {
            listener?.onClearState(ClearState.SUCCEEDED)
        } else {
            listener?.onClearState(ClearState.FAILED)
        }
        return result
    }

    /**
     * The decision source is tried in order: an explicit payload in args, converted against the
     * current options; then a decision already in the engine's stats; then the hysteresis
     * controller fed with those stats. The outcome is runtime control, restart required, or hold,
     * and the mode string in the payload says which.
     */
    fun applyAdaptiveDecision(args: Map<String, Any?> = emptyMap()): Result {
        if (released) return releasedError()
        val context = activeStreamContext ?: return Result.error(SdkErrorCode.NO_ACTIVE_SESSION)
        val runtimeTelemetry = readPerformanceStats()
        val explicitDecision = adaptiveControlsPayload(args)?.let {
            toAdaptiveDecision(it, context.options)
        }
        val effectiveDecision = explicitDecision
            ?: runtimeTelemetry.adaptiveDecision
            ?: adaptiveHysteresisController.evaluate(
                context.options,
                StreamRuntimeTelemetry.fromPerformanceStats(runtimeTelemetry),
            )
        // Computed before runtime control is tried, so a runtime-applied result can still report
        // that changing bitrate needs a restart.
        val requiresRestart = requiresSessionRestart(effectiveDecision, context.options)
        val controller = engine as? EngineAdaptiveController
        // An engine without EngineAdaptiveController falls through to the restart or hold
        // branches, and the payload reports applied as false.
        if (controller != null && requiresRuntimeControl(effectiveDecision)) {
            val controlResult = controller.applyAdaptiveDecision(effectiveDecision, context.options)
            // A failed engine control result is returned as it is, without an adaptive payload.
            if (controlResult.code != 0) {
                return controlResult
            }
            return Result.ok(
                if (requiresRestart) {
                    "Adaptive runtime controls applied; restart the stream with the recommended targets to change bitrate"
                } else {
                    "Adaptive stream runtime controls applied"
                },
                data = adaptivePayload(
                    context = context,
                    decision = effectiveDecision,
                    runtimeControlled = true,
                    mode = if (requiresRestart) {
                        "runtime_control_session_restart_required"
                    } else {
                        "runtime_control"
                    },
                ),
            )
        }
        if (requiresRestart) {
            return Result.ok(
                "Restart the stream with the recommended targets to apply adaptive bitrate",
                data = adaptivePayload(
                    context = context,
                    decision = effectiveDecision,
                    runtimeControlled = false,
                    mode = "session_restart_required",
                ),
            )
        }
        return Result.ok(
            "Adaptive stream decision held current stream",
            data = adaptivePayload(
                context = context,
                decision = effectiveDecision,
                runtimeControlled = false,
                mode = "hold",
            ),
        )
    }

    /**
     * Only the PIN's length is checked here, so any four characters pass; a missing PIN is
     * generated later in ensurePairPin.
     */
    private fun pair(args: Map<String, Any?>): Result {
        val host = args["host"] as? String ?: return Result.error(SdkErrorCode.HOST_NOT_PROVIDED)
        val pin = args["pin"] as? String
        if (pin != null && pin.length != 4) {
            return Result.error(SdkErrorCode.INVALID_PIN)
        }
        return pair(host, PairOptions(pin = pin))
    }

    private fun listApps(args: Map<String, Any?>): Result {
        val host = args["host"] as? String ?: return Result.error(SdkErrorCode.HOST_NOT_PROVIDED)
        return listApps(host, ListOptions.fromArgs(args))
    }

    /**
     * Parse errors thrown by StreamOptions.fromArgs become INVALID_ARGUMENT with the exception's
     * message. Validation runs next, and warnings are sent last without blocking the stream.
     */
    private fun stream(args: Map<String, Any?>): Result {
        val host = args["host"] as? String ?: return Result.error(SdkErrorCode.HOST_NOT_PROVIDED)
        val app = args["app"] as? String ?: return Result.error(SdkErrorCode.APP_NOT_PROVIDED)
        val options = try {
            StreamOptions.fromArgs(args)
        } catch (error: IllegalArgumentException) {
            return Result.error(
                SdkErrorCode.INVALID_ARGUMENT,
                error.message ?: SdkErrorCode.INVALID_ARGUMENT.defaultMessage,
            )
        }
        validateStreamOptions(options)?.let { message ->
            return Result.error(SdkErrorCode.INVALID_ARGUMENT, message)
        }
        emitCliWarnings(options)
        return stream(host, app, options)
    }

    private fun quit(args: Map<String, Any?>): Result {
        val host = args["host"] as? String ?: return Result.error(SdkErrorCode.HOST_NOT_PROVIDED)
        return quit(host)
    }

    /**
     * Warnings go through onStderr and never stop the stream; bitrate limits are inclusive, so 500
     * and 500000 pass silently.
     */
    private fun emitCliWarnings(options: StreamOptions) {
        if (options.fps < CLI_WARNING_MIN_FPS || options.fps > CLI_DOCUMENTED_SUDOVDA_MAX_FPS) {
            listener?.onStderr(
                "Warning: FPS is outside the documented SudoVDA range (10 - 500 FPS). Values outside this range may fail or perform poorly.",
            )
        }
        if (options.bitrateKbps < 500 || options.bitrateKbps > 500000) {
            listener?.onStderr("Warning: Bitrate is out of the supported range (500 - 500000 Kbps). Performance may suffer!")
        }
    }

    /**
     * Returns the first failing rule's message, or null when all pass; for example 1921x1080
     * passes the positive check and fails on evenness. Only packet sizes 1 to 1023 are rejected,
     * so 0 and negative values pass. Mic bitrate bounds are inclusive.
     */
    private fun validateStreamOptions(options: StreamOptions): String? {
        if (options.width <= 0 || options.height <= 0) {
            return "Width and height must be greater than 0"
        }
        if (options.width % 2 != 0 || options.height % 2 != 0) {
            return "Width and height must be even values"
        }
        if (options.width > 8192 || options.height > 8192) {
            return "Width and height must not exceed 8192"
        }
        if (options.packetSize in 1..1023) {
            return "Packet size must be at least 1024 bytes"
        }
        if (options.micBitrate !in 6000..128000) {
            return "Mic bitrate must be between 6000 and 128000 bps"
        }
        if (options.micChannels != 1 && options.micChannels != 2) {
            return "Mic channels must be 1 or 2"
        }
        return null
    }

    /**
     * The listener receives the PIN whether the caller gave it or it was generated; the returned
     * options are built from the PIN alone.
     */
    private fun ensurePairPin(host: String, options: PairOptions): PairOptions {
        val pin = options.pin ?: generatePin()
        listener?.onPairingPin(host, pin)
        return PairOptions(pin = pin)
    }

    /**
     * Each of the four characters is '0' plus the absolute value of a SecureRandom int modulo 10;
     * for example 1234567 gives '7'.
     */
    private fun generatePin(): String {
        val rng: Random = SecureRandom()
        return buildString(4) {
            repeat(4) {
                append('0' + Math.abs(rng.nextInt()) % 10)
            }
        }
    }

    /**
     * Keeps the quit's structured error code and data when present. Otherwise it uses the quit's
     * nonzero code, or INTERNAL_ERROR's value when that code is 0. The message is prefixed to say
     * the stop itself succeeded.
     */
    private fun partialQuitFailure(result: Result): Result {
        val message = "Stream stopped, but failed to quit remote app: ${result.message}"
        return result.errorCode?.let { errorCode ->
            Result.error(errorCode, message, result.data)
        } ?: Result.error(message, result.code.takeIf { it != 0 } ?: SdkErrorCode.INTERNAL_ERROR.value)
    }

    /**
     * Flattens the decision's target fields beside the full decision; applied mirrors
     * runtimeControlled.
     */
    private fun adaptivePayload(
        context: ActiveStreamContext,
        decision: StreamAdaptiveDecision,
        runtimeControlled: Boolean,
        mode: String,
    ): AdaptiveStreamPayload {
        return AdaptiveStreamPayload(
            applied = runtimeControlled,
            applyMode = mode,
            host = context.host,
            app = context.app,
            decision = decision,
            targetWidth = decision.targetWidth,
            targetHeight = decision.targetHeight,
            targetFps = decision.targetFps,
            targetBitrateKbps = decision.targetBitrateKbps,
            targetPacketSize = decision.targetPacketSize,
            targetGameOptimization = decision.targetGameOptimization,
        )
    }

    /**
     * Success clears the context and resets both controllers, while failure leaves them. Both
     * callers shown pass true for emitStateUpdates.
     */
    private fun performQuit(host: String, emitStateUpdates: Boolean): Result {
        if (emitStateUpdates) {
            listener?.onQuitState(QuitState.SENDING)
        }
        val result = engine.quit(host)
        if (result.code == 0) {
            activeStreamContext = null
            adaptiveHysteresisController.reset()
            adaptivePreviewController.reset()
            if (emitStateUpdates) {
                listener?.onQuitState(QuitState.SUCCEEDED)
            }
        } else if (emitStateUpdates) {
            listener?.onQuitState(QuitState.FAILED)
        }
        return result
    }

    /**
     * The provider gets the SDK's current stream state. A missing provider or a null answer yields
     * an inactive payload with UNKNOWN quality and no adaptive decision.
     */
    private fun readPerformanceStats(): PerformanceStatsPayload {
        val provider = engine as? EnginePerformanceProvider
        return provider?.getPerformanceStats(streamState)
            ?: PerformanceStatsPayload(
                active = false,
                streamState = streamState,
                connectionQuality = "UNKNOWN",
            )
    }

    /**
     * Shared by every entry point that refuses work after release().
     */
    private fun releasedError(): Result {
        return Result.error(SdkErrorCode.SDK_RELEASED)
    }
}
