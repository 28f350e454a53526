package com.valnonix.moonlight.sdk

// Types only: a top-level function here would clash with the Java facade SdkTypesKt.

/**
 * The engine MoonlightSdk runs on. Every call reports its outcome through the returned Result.
 */
interface EngineAdapter {
    fun pair(host: String, options: PairOptions): Result
    fun listApps(host: String, options: ListOptions): Result
    fun startStream(host: String, app: String, options: StreamOptions): Result
    fun stopStream(): Result
    fun quit(host: String): Result
    fun clearPairing(): Result
    fun release(): Result
}

/**
 * An engine that reports its own stream events. A null listener detaches the previous one.
 */
interface EngineEventAware {
    fun setEngineEventListener(listener: EngineEventListener?)
}

interface EngineEventListener {
    fun onStreamState(state: StreamState)
    fun onSessionStarted(app: String)
    fun onSessionEnded(reason: String)
    fun onStdout(message: String)
    fun onStderr(message: String)
}

/**
 * An engine that keeps its own input config; MoonlightSdk prefers it over its local copy.
 */
interface InputConfigurable {
    fun getInputConfig(): InputConfig
    fun setInputConfig(config: InputConfig)
}

/**
 * Each send returns false when the engine has no session to send to.
 */
interface InputAware {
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
    ): Boolean
    fun sendKeyboardInput(keyCode: Short, keyAction: Byte, modifiers: Byte, flags: Byte): Boolean
    fun sendUtf8Text(text: String): Boolean
    fun sendMouseMove(deltaX: Short, deltaY: Short): Boolean
    fun sendMousePosition(x: Short, y: Short, referenceWidth: Short, referenceHeight: Short): Boolean
    fun sendMouseButton(button: Byte, pressed: Boolean): Boolean
    fun sendMouseScroll(scrollAmount: Byte): Boolean
    fun sendMouseHScroll(scrollAmount: Byte): Boolean
    fun sendMouseHighResScroll(scrollAmount: Short): Boolean
    fun sendMouseHighResHScroll(scrollAmount: Short): Boolean
}

interface ControllerInputExtensions {
    fun sendControllerArrivalEvent(
        controllerNumber: Byte,
        activeGamepadMask: Short,
        type: Byte,
        supportedButtonFlags: Int,
        capabilities: Short,
    ): Boolean
    fun sendControllerMotionEvent(controllerNumber: Byte, motionType: Byte, x: Float, y: Float, z: Float): Boolean
}

interface ControllerMotionStateAware {
    fun setControllerMotionStateListener(listener: ControllerMotionStateListener?)
}

interface ControllerLedAware {
    fun setControllerLedListener(listener: ControllerLedListener?)
}

interface ControllerAdaptiveTriggerAware {
    fun setControllerAdaptiveTriggerListener(listener: ControllerAdaptiveTriggerListener?)
}

/** The host asks for a controller's motion sensor to report at reportRateHz (0 stops it). */
interface ControllerMotionStateListener {
    fun onControllerMotionState(controllerNumber: Short, motionType: Byte, reportRateHz: Short)
}

interface ControllerLedListener {
    fun onControllerLed(controllerNumber: Short, red: Byte, green: Byte, blue: Byte)
}

interface ControllerAdaptiveTriggerListener {
    fun onControllerAdaptiveTriggers(
        controllerNumber: Short,
        eventFlags: Byte,
        typeLeft: Byte,
        typeRight: Byte,
        left: ByteArray,
        right: ByteArray,
    )
}

interface EngineStatusProvider {
    fun isReleased(): Boolean
    fun hasActiveSession(): Boolean
    fun hasVideoOutputTarget(): Boolean
}

/**
 * FEC with status feedback is on and DSCP marking off unless an engine says otherwise.
 */
interface EngineCapabilitiesProvider {
    fun platformName(): String
    fun supportsVideoOutput(): Boolean
    fun supportsInput(): Boolean
    fun supportsMicUplink(): Boolean
    fun micUplinkBackend(): String?
    fun supportsFec(): Boolean = true
    fun supportsFecStatusFeedback(): Boolean = true
    fun supportsDscpMarking(): Boolean = false
    fun networkQos(): Map<String, Any?> = MoonlightSdkKt.defaultNetworkQos()
}

interface EnginePerformanceProvider {
    fun getPerformanceStats(currentStreamState: StreamState): PerformanceStatsPayload
}

interface EngineAdaptiveController {
    fun applyAdaptiveDecision(decision: StreamAdaptiveDecision, currentOptions: StreamOptions): Result
}

/** Describes the progress of a clear-pairing request. */
enum class ClearState { CLEARING, SUCCEEDED, FAILED }

enum class AudioConfig { STEREO, SURROUND_51, SURROUND_71 }

enum class DisplayMode { WINDOWED, FULLSCREEN, BORDERLESS }

enum class CaptureSystemKeys { NEVER, FULLSCREEN, ALWAYS }

enum class FramePacing { MIN_LATENCY, BALANCED, MAX_SMOOTHNESS, CAP_FPS }

enum class JitterBufferStrategy { KEEP, EXPAND, SHRINK }

enum class FecStrategy { KEEP, INCREASE_REPAIR }

/** What a multi-finger tap on the touchpad does. */
enum class GestureAction { NONE, RIGHT_CLICK, MIDDLE_CLICK, DRAG_LOCK_TOGGLE }

/**
 * The values a stream takes when its request leaves them out.
 */
object CliDefaults {
    val defaultBitrateKbps: Int = defaultBitrateKbpsFor(1280, 720, 60, yuv444 = false)
    val displayMode = DisplayMode.FULLSCREEN
    val audioConfig = AudioConfig.STEREO
    val framePacing = FramePacing.MIN_LATENCY
    val captureSystemKeys = CaptureSystemKeys.FULLSCREEN
    val videoCodec = VideoCodec.AUTO
    val videoDecoder = VideoDecoder.AUTO
    val streamProfile = StreamProfile.CUSTOM

    /**
     * Scales 20000 Kbps at 1920x1080 and 60 FPS by the pixel rate; 4:4:4 chroma carries twice the
     * samples of 4:2:0, so it doubles the result. For example, 1280x720 at 60 FPS gives 8888.
     */
    fun defaultBitrateKbpsFor(width: Int, height: Int, fps: Int, yuv444: Boolean): Int {
        val kbps = width.toLong() * height * fps * 20_000L / (1920L * 1080L * 60L)
        return (if (yuv444) kbps * 2 else kbps).toInt()
    }
}
