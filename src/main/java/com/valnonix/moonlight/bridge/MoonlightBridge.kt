/*
 * Adapts a MoonlightSdk to the BridgeApi contract. Host input events flow through
 * dispatchInputEvent: touchpad events go to a TouchMouseAdapter, and all others become typed sdk
 * calls. The Int-taking send helpers narrow their values and route through the same dispatcher.
 * The bridge keeps its own copies of the input config and the three controller listeners, so
 * forceResetBridge can build a new sdk from the factory and reapply them. A volatile released flag
 * turns several calls away after release; only release and forceResetBridge change it. Surface
 * changes go through updateVideoSurface and clearVideoSurface, which notify the optional observer
 * after each change.
 */
package com.valnonix.moonlight.bridge

import android.view.Surface
import com.valnonix.moonlight.engine.AndroidSurfaceVideoOutputTarget
import com.valnonix.moonlight.sdk.ControllerAdaptiveTriggerListener
import com.valnonix.moonlight.sdk.ControllerLedListener
import com.valnonix.moonlight.sdk.ControllerMotionStateListener
import com.valnonix.moonlight.sdk.InputConfig
import com.valnonix.moonlight.sdk.MoonlightSdk
import com.valnonix.moonlight.sdk.MoonlightSdkFactory
import com.valnonix.moonlight.sdk.MouseMode
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkErrorCode
import com.valnonix.moonlight.sdk.SdkListener

/**
 * sdkListener is passed to every sdk the factory creates, both here and on each forced reset.
 */
class MoonlightBridge(
    private val sdkFactory: MoonlightSdkFactory,
    private val sdkListener: SdkListener? = null,
    private val videoOutputObserver: VideoOutputObserver? = null,
) : BridgeApi {
    /**
     * Reassigned by forceResetBridge, and each method reads the field when called, so calls after
     * a reset reach the new instance.
     */
    private var sdk: MoonlightSdk = sdkFactory.create(sdkListener)
    @Volatile
    private var released = false
    private var videoSurface: Surface? = null
    /**
     * When true, the bridge releases the current surface when it is replaced or cleared; the
     * public setters in this class always pass false.
     */
    private var ownsVideoSurface = false
    private var videoOutputKind = VideoOutputKind.NONE
    private var adaptiveTriggerListener: ControllerAdaptiveTriggerListener? = null
    private var ledListener: ControllerLedListener? = null
    private var motionStateListener: ControllerMotionStateListener? = null
    /**
     * Bridge-side copy of the config, reapplied to each new sdk in forceResetBridge and used to
     * detect a switch away from touchpad mode.
     */
    private var storedInputConfig: InputConfig = InputConfig()
    /**
     * Built from the default config here and kept in step by setInputConfig; the adapter receives
     * this bridge as its first argument.
     */
    private val touchMouseAdapter = TouchMouseAdapter(this, GestureConfig.fromInputConfig(storedInputConfig))

    override fun getInputConfig(): InputConfig {
        // Reads from the sdk and overwrites the local copy, so a later forceResetBridge reapplies
        // what the sdk last reported, not what was last set.
        val snapshot = sdk.getInputConfig()
        storedInputConfig = snapshot
        return snapshot
    }

    override fun setInputConfig(value: InputConfig) {
        if (released) return
        // The old mode is read before overwriting so the switch can be detected: TOUCHPAD to any
        // other mode resets the adapter, while other modes to TOUCHPAD do not.
        val previousMode = storedInputConfig.mouseMode
        storedInputConfig = value
        touchMouseAdapter.updateConfig(GestureConfig.fromInputConfig(value))
        if (previousMode == MouseMode.TOUCHPAD && value.mouseMode != MouseMode.TOUCHPAD) {
            touchMouseAdapter.reset()
        }
        sdk.setInputConfig(value)
    }

    override fun getVideoOutputState(): VideoOutputState = VideoOutputState(
        attached = videoSurface != null,
        kind = videoOutputKind,
        ownedByBridge = ownsVideoSurface,
    )

    /**
     * Returns the cached copy without querying the sdk, unlike getInputConfig.
     */
    fun currentInputConfig(): InputConfig {
        return storedInputConfig
    }

    private fun clearVideoSurface() {
        // The sdk is detached first, so it no longer targets the surface that is released just
        // below.
        sdk.setVideoOutputTarget(null)
        if (ownsVideoSurface) {
            videoSurface?.release()
        }
        videoSurface = null
        ownsVideoSurface = false
        videoOutputKind = VideoOutputKind.NONE
        // The observer is notified even when nothing was attached, so calling releaseSurface twice
        // emits two NONE states.
        emitVideoOutputState()
    }

    private fun emitVideoOutputState() {
        videoOutputObserver?.onVideoOutputStateChanged(videoOutputState)
    }

    private fun releasedResult(): Result {
        return Result.error(SdkErrorCode.SDK_RELEASED)
    }

    /**
     * Installs the new surface on the sdk, then releases the replaced one if the bridge owned it;
     * a null surface defers to clearVideoSurface, and ownsSurface and kind are ignored.
     */
    private fun updateVideoSurface(surface: Surface?, ownsSurface: Boolean, kind: VideoOutputKind) {
        if (surface == null) {
            clearVideoSurface()
            return
        }

        // The old values are captured before the fields change, because the release decision
        // depends on the previous ownership, not the new one.
        val previousSurface = videoSurface
        val previousOwned = ownsVideoSurface
        videoSurface = surface
        ownsVideoSurface = ownsSurface
        videoOutputKind = kind
        sdk.setVideoOutputTarget(AndroidSurfaceVideoOutputTarget(surface))
        // Release the replaced surface only if the bridge owned it.
        if (previousOwned && previousSurface != null && previousSurface !== surface) {
            previousSurface.release()
        }
        emitVideoOutputState()
    }

    override fun setVideoSurface(surface: Surface?) {
        if (released) return
        // The caller keeps ownership, so the bridge never releases this surface; the call is
        // ignored after release.
        updateVideoSurface(
            surface = surface,
            ownsSurface = false,
            kind = if (surface == null) VideoOutputKind.NONE else VideoOutputKind.SURFACE,
        )
    }

    override fun setManagedVideoSurface(surface: Surface?, kind: VideoOutputKind) {
        if (released) return
        // Same as setVideoSurface except that the caller picks the kind; a null surface still
        // reports NONE.
        updateVideoSurface(
            surface = surface,
            ownsSurface = false,
            kind = if (surface == null) VideoOutputKind.NONE else kind,
        )
    }

    override fun releaseSurface() {
        // Not gated by released, so it can run after release; release itself calls it.
        clearVideoSurface()
    }

    /**
     * After release every event returns SDK_RELEASED. Touchpad events go to the adapter; all
     * others go straight to the sdk.
     */
    override fun dispatchInputEvent(event: HostInputEvent): Result {
        if (released) return releasedResult()
        return when (event) {
            is TouchpadInputEvent -> {
                // The adapter decides whether the event is consumed, and a false return becomes an
                // error Result with a fixed message.
                val handled = touchMouseAdapter.onTouchpadEvent(event)
                if (handled) Result.ok() else Result.error("Touchpad event was not handled")
            }

            is MouseMoveInputEvent -> sdk.sendMouseMove(event.deltaX, event.deltaY)
            is MousePositionInputEvent -> {
                sdk.sendMousePosition(
                    event.x,
                    event.y,
                    event.refWidth,
                    event.refHeight,
                )
            }
            is MouseButtonInputEvent -> sdk.sendMouseButton(event.button, event.down)
            is MouseScrollInputEvent -> sdk.sendMouseScroll(event.clicks)
            is MouseHighResScrollInputEvent -> sdk.sendMouseHighResScroll(event.scrollAmount)
            is MouseHScrollInputEvent -> sdk.sendMouseHScroll(event.clicks)
            is MouseHighResHScrollInputEvent -> sdk.sendMouseHighResHScroll(event.scrollAmount)
            is KeyboardInputEvent -> sdk.sendKeyboardInput(event.keyMap, event.keyDirection, event.modifier, event.flags)
            is Utf8TextInputEvent -> sdk.sendUtf8Text(event.text)
            is ControllerInputEvent -> sdk.sendControllerInput(
                controllerNumber = event.controllerNumber,
                activeGamepadMask = event.activeGamepadMask,
                buttonFlags = event.buttonFlags,
                leftTrigger = event.leftTrigger,
                rightTrigger = event.rightTrigger,
                leftStickX = event.leftStickX,
                leftStickY = event.leftStickY,
                rightStickX = event.rightStickX,
                rightStickY = event.rightStickY,
            )
            is ControllerArrivalInputEvent -> sdk.sendControllerArrivalEvent(
                controllerNumber = event.controllerNumber,
                event.activeGamepadMask,
                event.type,
                event.supportedButtonFlags,
                event.capabilities,
            )
            is ControllerMotionInputEvent -> sdk.sendControllerMotionEvent(
                controllerNumber = event.controllerNumber,
                motionType = event.motionType,
                x = event.x,
                y = event.y,
                z = event.z,
            )
            else -> Result.error("Unsupported input event: ${event.javaClass.simpleName}")
        }
    }

    override fun execute(action: String, args: Map<String, Any?>): Result {
        // The action and its arguments pass through unchanged; their meaning is up to the sdk.
        if (released) return releasedResult()
        return sdk.execute(action, args)
    }

    override fun getPerformanceStats(): Result {
        if (released) return releasedResult()
        // Wraps the sdk's raw stats as the data of an ok Result.
        return Result.ok(data = sdk.getPerformanceStats())
    }

    /**
     * Works even after release. It clears gesture and surface state, resets released and creates a
     * fresh sdk, always returning ok. The controller listeners and the input config are handed on
     * to the new sdk.
     */
    override fun forceResetBridge(): Result {
        // The adapter and surface are cleared while sdk still points at the old instance, so the
        // null video target goes to the old sdk.
        touchMouseAdapter.reset()
        clearVideoSurface()
        // Best-effort stop of the old stream; failures are ignored.
        if (!released) {
            runCatching { sdk.stopStream() }
        }
        released = false
        sdk = sdkFactory.create(sdkListener)
        // The config and then the three listeners are pushed after creation, so the new sdk
        // matches what the bridge last stored.
        sdk.setInputConfig(storedInputConfig)
        sdk.setControllerAdaptiveTriggerListener(adaptiveTriggerListener)
        sdk.setControllerLedListener(ledListener)
        sdk.setControllerMotionStateListener(motionStateListener)
        return Result.ok("Bridge reset for hard recover")
    }

    override fun stopStream(): Result {
        if (released) return releasedResult()
        return sdk.stopStream()
    }

    override fun release(): Result {
        // Repeated calls return ok without touching the sdk again.
        if (released) return Result.ok("Bridge already released")
        // The flag is set before teardown, so input arriving during it is turned away with
        // SDK_RELEASED.
        released = true
        touchMouseAdapter.reset()
        releaseSurface()
        // The bridge returns whatever the sdk reports for its own release.
        return sdk.release()
    }

    fun sendKeyboardInput(keyMap: Short, keyDirection: Byte, modifier: Byte, flags: Byte): Result {
        return dispatchInputEvent(KeyboardInputEvent(keyMap, keyDirection, modifier, flags))
    }

    fun sendMouseMove(deltaX: Int, deltaY: Int): Result {
        // Int.toShort keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes -25536.
        return dispatchInputEvent(MouseMoveInputEvent(deltaX.toShort(), deltaY.toShort()))
    }

    /**
     * The same 16-bit narrowing as sendMouseMove applies to all four values.
     */
    fun sendMousePosition(x: Int, y: Int, refWidth: Int, refHeight: Int): Result {
        return dispatchInputEvent(
            MousePositionInputEvent(
                x = x.toShort(),
                y = y.toShort(),
                refWidth = refWidth.toShort(),
                refHeight = refHeight.toShort(),
            ),
        )
    }

    fun sendMouseButton(button: Int, down: Boolean): Result {
        // toByte keeps the low 8 bits, so 257 becomes 1.
        return dispatchInputEvent(MouseButtonInputEvent(button.toByte(), down))
    }

    fun sendMouseHScroll(clicks: Int): Result {
        // The scroll helpers narrow through toSafeByte and toSafeShort instead of plain toByte or
        // toShort.
        return dispatchInputEvent(MouseHScrollInputEvent(toSafeByte(clicks)))
    }

    fun sendMouseHighResHScroll(scrollAmount: Int): Result {
        return dispatchInputEvent(MouseHighResHScrollInputEvent(toSafeShort(scrollAmount)))
    }

    fun sendMouseScroll(clicks: Int): Result {
        return dispatchInputEvent(MouseScrollInputEvent(toSafeByte(clicks)))
    }

    fun sendMouseHighResScroll(scrollAmount: Int): Result {
        return dispatchInputEvent(MouseHighResScrollInputEvent(toSafeShort(scrollAmount)))
    }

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
        // The values already have the sdk's widths and are wrapped as they are.
        return dispatchInputEvent(
            ControllerInputEvent(
                controllerNumber = controllerNumber,
                activeGamepadMask = activeGamepadMask,
                buttonFlags = buttonFlags,
                leftTrigger = leftTrigger,
                rightTrigger = rightTrigger,
                leftStickX = leftStickX,
                leftStickY = leftStickY,
                rightStickX = rightStickX,
                rightStickY = rightStickY,
            ),
        )
    }

    fun sendControllerArrivalEvent(
        controllerNumber: Byte,
        activeGamepadMask: Short,
        type: Byte,
        supportedButtonFlags: Int,
        capabilities: Short,
    ): Result {
        return dispatchInputEvent(
            ControllerArrivalInputEvent(
                controllerNumber = controllerNumber,
                activeGamepadMask = activeGamepadMask,
                type = type,
                supportedButtonFlags = supportedButtonFlags,
                capabilities = capabilities,
            ),
        )
    }

    fun sendControllerMotionEvent(
        controllerNumber: Byte,
        motionType: Byte,
        x: Float,
        y: Float,
        z: Float,
    ): Result {
        return dispatchInputEvent(
            ControllerMotionInputEvent(
                controllerNumber = controllerNumber,
                motionType = motionType,
                x = x,
                y = y,
                z = z,
            ),
        )
    }

    /**
     * Delegates to the top-level helper in MoonlightBridgeKt; toSafeShort below does the same.
     */
    private fun toSafeByte(value: Int): Byte = MoonlightBridgeKt.toSafeByte(value)

    private fun toSafeShort(value: Int): Short = MoonlightBridgeKt.toSafeShort(value)

    fun sendUtf8Text(text: String): Result {
        // The text is passed whole, and any splitting or encoding is up to the sdk.
        return dispatchInputEvent(Utf8TextInputEvent(text))
    }

    /**
     * Kept here as well, so forceResetBridge can set it on the new sdk.
     */
    fun setControllerAdaptiveTriggerListener(listener: ControllerAdaptiveTriggerListener?) {
        adaptiveTriggerListener = listener
        sdk.setControllerAdaptiveTriggerListener(listener)
    }

    fun setControllerLedListener(listener: ControllerLedListener?) {
        // Stored as well as forwarded, like the adaptive trigger listener; passing null clears it
        // in both places.
        ledListener = listener
        sdk.setControllerLedListener(listener)
    }

    fun setControllerMotionStateListener(listener: ControllerMotionStateListener?) {
        motionStateListener = listener
        sdk.setControllerMotionStateListener(listener)
    }
}
