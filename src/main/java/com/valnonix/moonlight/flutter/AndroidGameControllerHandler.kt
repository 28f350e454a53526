/*
 * Translates Android game controller input into Moonlight controller packets, sent through a
 * bridge that bridgeProvider returns on each call. Every attached gamepad or joystick gets a
 * ControllerState bound to one of four slots: the slot index becomes its controller number, and
 * the occupied slots form the active-gamepad mask sent with every packet. Key and motion events
 * update button bits, sticks, triggers and hat flags, then dispatchState sends the whole snapshot.
 * Host requests for LED colour and motion-sensor reporting run on a dedicated sensor thread, which
 * registers device sensor listeners and forwards their samples. With desktop mouse assist on, the
 * left stick and A/B drive the host mouse through a repeating loop on a second thread.
 * setStreamingActive gates arrivals and sensor reporting, and release tears everything down.
 */
package com.valnonix.moonlight.flutter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.input.InputManager
import android.hardware.lights.Light
import android.hardware.lights.LightState
import android.hardware.lights.LightsManager
import android.hardware.lights.LightsRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

import com.valnonix.moonlight.bridge.MoonlightBridge
import com.valnonix.moonlight.sdk.InputConfig
import com.valnonix.moonlight.sdk.MouseMode
import com.limelight.nvstream.jni.MoonBridge

import kotlin.math.abs
import kotlin.math.pow

/**
 * Registers itself as an input-device listener so that controller add, change and remove callbacks
 * keep slots current. bridgeProvider is called at every send; when it returns null, packets are
 * dropped and the dispatch methods return false.
 */
class AndroidGameControllerHandler(
  context: Context,
  private val bridgeProvider: () -> MoonlightBridge?,
) : InputManager.InputDeviceListener {
  data class DesktopMouseState(
    val movementX: Float = 0f,
    val movementY: Float = 0f,
    val leftButtonDown: Boolean = false,
    val rightButtonDown: Boolean = false,
  )

  /**
   * Mutable record per Android device id; controllerNumber is the slot index fixed at creation.
   * Key bits (buttonFlags) and hat bits (hatButtonFlags) are kept apart and ORed at dispatch, so a
   * motion event that recomputes hat bits never drops held buttons. The report rates are the
   * host's clamped requests and can outlive their listeners so they can be reapplied. arrivalSent
   * limits arrivals to one per session.
   */
  class ControllerState(
    val deviceId: Int,
    var inputDevice: InputDevice,
    val controllerNumber: Short,
    var buttonFlags: Int = 0,
    var hatButtonFlags: Int = 0,
    var leftTrigger: Byte = 0,
    var rightTrigger: Byte = 0,
    var leftStickX: Short = 0,
    var leftStickY: Short = 0,
    var rightStickX: Short = 0,
    var rightStickY: Short = 0,
    var sensorManager: SensorManager? = null,
    var gyroReportRateHz: Short = 0,
    var accelReportRateHz: Short = 0,
    var gyroListener: SensorEventListener? = null,
    var accelListener: SensorEventListener? = null,
    var lightsSession: LightsManager.LightsSession? = null,
    var arrivalSent: Boolean = false,
    var lastGyroLogElapsedMs: Long = 0L,
  )

  private val inputManager =
    context.applicationContext.getSystemService(Context.INPUT_SERVICE) as InputManager

  /**
   * Keyed by device id. Must stay in step with slotOwners: getOrCreateState adds to both, and
   * releaseController removes from both.
   */
  private val controllerStates = SparseArray<ControllerState>()
  /**
   * Index is the slot, value is the owning device id or UNASSIGNED_DEVICE_ID. Its length caps
   * controllers at four; a fifth device gets no state and its events return false.
   */
  private val slotOwners = IntArray(MAX_CONTROLLERS) { UNASSIGNED_DEVICE_ID }
  /**
   * Runs desktopMouseLoop so that cursor repeats don't depend on new input events arriving.
   */
  private val desktopMouseThread = HandlerThread("MoonlightDesktopControllerMouse")
  private val desktopMouseHandler: Handler
  /**
   * Serialises LED changes, motion configuration and sensor callbacks, because
   * registerMotionListener passes sensorHandler for delivery.
   */
  private val sensorThread = HandlerThread("MoonlightControllerSensors")
  private val sensorHandler: Handler
  /**
   * Each run sends one relative move computed from the latest stick snapshot and reposts itself
   * every DESKTOP_MOUSE_INTERVAL_MS while the stick stays outside the deadzone. This keeps the
   * cursor moving while a stick is held still; at full deflection that is 20 counts per 12 ms
   * tick.
   */
  private val desktopMouseLoop =
    object : Runnable {
      override fun run() {
        // Cleared first, so that if the loop stops here, a later scheduleDesktopMouseLoop can post
        // it again.
        desktopMouseLoopScheduled = false
        if (!isDesktopMouseAssistEnabled()) {
          return
        }

        val mouseState = desktopMouseState
        val movementX = desktopMouseDelta(mouseState.movementX)
        val movementY = desktopMouseDelta(mouseState.movementY)
        if (movementX != 0 || movementY != 0) {
          bridgeProvider()?.sendMouseMove(movementX, movementY)
        }

        // Uses the same deadzone as desktopMouseDelta, so the loop stops exactly when the deltas
        // would become zero.
        if (hasDesktopMouseMotion(mouseState)) {
          desktopMouseLoopScheduled = true
          desktopMouseHandler.postDelayed(this, DESKTOP_MOUSE_INTERVAL_MS)
        }
      }
    }

  /**
   * Stops the input thread from posting a second copy of the loop. It is written from both the
   * input thread and the mouse thread.
   */
  @Volatile
  private var desktopMouseLoopScheduled = false

  /**
   * Read on the input, sensor and mouse threads. While false, arrivals, sensor samples, LED
   * changes and motion registration are all suppressed.
   */
  @Volatile
  private var sessionActive = false

  /**
   * Replaced whole by setInputConfig; only controllerDesktopMouseEnabled and mouseMode are read
   * here.
   */
  @Volatile
  private var inputConfig = InputConfig()

  @Volatile
  private var desktopMouseState = DesktopMouseState()

  /**
   * Each thread must be started before a Handler is built on its looper. The final scan gives
   * slots to controllers that are already connected; no arrivals go out yet because no session is
   * active.
   */
  init {
    desktopMouseThread.start()
    desktopMouseHandler = Handler(desktopMouseThread.looper)
    sensorThread.start()
    sensorHandler = Handler(sensorThread.looper)
    inputManager.registerInputDeviceListener(this, null)
    ensureKnownControllersRegistered()
  }

  /**
   * Refreshes registrations, then returns the slot bitmask as an unsigned 16-bit value. For
   * example, slots 0 and 2 occupied gives 0b101 = 5.
   */
  fun attachedGamepadMask(): Int {
    ensureKnownControllersRegistered()
    return buildActiveGamepadMask().toInt() and 0xFFFF
  }

  /**
   * LightsManager needs Android 12 (S), so older releases ignore the request. The work is posted
   * to the sensor thread and dropped if no session is active or no state has that controller
   * number.
   */
  fun handleControllerLed(controllerNumber: Short, red: Byte, green: Byte, blue: Byte) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return
    }

    sensorHandler.post {
      if (!sessionActive) {
        return@post
      }

      val state = findStateByControllerNumber(controllerNumber) ?: return@post
      applyControllerLed(state, red, green, blue)
    }
  }

  /**
   * Not gated on sessionActive: configureMotionReporting always stores the rate, and it registers
   * a listener only during a session, so a stored rate is reapplied later by
   * refreshControllerState.
   */
  fun handleControllerMotionState(controllerNumber: Short, motionType: Byte, reportRateHz: Short) {
    sensorHandler.post {
      val state = findStateByControllerNumber(controllerNumber) ?: return@post
      Log.i(
        TAG,
        "Host requested ${motionTypeName(motionType)} reporting for controller=$controllerNumber rateHz=${reportRateHz.toInt()} sessionActive=$sessionActive",
      )
      configureMotionReporting(state, motionType, reportRateHz)
    }
  }

  /**
   * Returns false for non-controller devices or when no slot is free, leaving the event to the
   * caller. Otherwise sticks, triggers and hat are rebuilt from this event and sent as a full
   * snapshot.
   */
  fun handleMotionEvent(event: MotionEvent): Boolean {
    val source = resolveDevice(event.deviceId, event.device) ?: return false
    if (!isGameControllerDevice(source)) {
      return false
    }

    val state = getOrCreateState(source) ?: return false
    updateMotionState(
      state = state,
      device = source,
      event = event,
      desktopMouseAssist = isDesktopMouseAssistEnabled(),
    )
    return dispatchState(state)
  }

  /**
   * Order matters: system keys are logged, desktop mouse assist may turn A/B into mouse buttons,
   * and only then do mapped keys toggle controller bits. Unmapped keys return false so the caller
   * can handle them.
   */
  fun handleKeyEvent(event: KeyEvent) : Boolean {
    val source = resolveDevice(event.deviceId, event.device) ?: return false
    if (!isGameControllerDevice(source)) {
      return false
    }

    // Logging only; it does not affect what is dispatched.
    if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
      when (event.keyCode) {
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_BUTTON_MODE,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_MEDIA_RECORD,
        -> {
          Log.i(
            TAG,
            "Controller key device=${source.name} vendor=${source.vendorId} product=${source.productId} action=${if (event.action == KeyEvent.ACTION_DOWN) "down" else "up"} keyCode=${event.keyCode} scanCode=${event.scanCode}",
          )
        }
      }
    }

    // With assist on, A and B never reach buttonFlags and act as left and right mouse buttons.
    // Other keys fall through to the normal mapping, but any action other than down or up returns
    // false.
    if (isDesktopMouseAssistEnabled()) {
      when (event.action) {
        KeyEvent.ACTION_DOWN,
        KeyEvent.ACTION_UP,
        -> {
          when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> {
              return dispatchDesktopMouseButton(LEFT_MOUSE_BUTTON, event.action == KeyEvent.ACTION_DOWN)
            }

            KeyEvent.KEYCODE_BUTTON_B -> {
              return dispatchDesktopMouseButton(RIGHT_MOUSE_BUTTON, event.action == KeyEvent.ACTION_DOWN)
            }
          }
        }

        else -> return false
      }
    }

    // Checked before a state is created, so an unmapped key from a new device claims no slot.
    val buttonFlag = BUTTON_FLAG_MAP[event.keyCode] ?: return false

    val state = getOrCreateState(source) ?: return false

    // Down sets the bits and up clears them; a diagonal d-pad key maps to two bits and clears both
    // on release. An auto-repeated down re-sets the same bits and resends the snapshot.
    when (event.action) {
      KeyEvent.ACTION_DOWN -> state.buttonFlags = state.buttonFlags or buttonFlag
      KeyEvent.ACTION_UP -> state.buttonFlags = state.buttonFlags and buttonFlag.inv()
      else -> return false
    }

    return dispatchState(state)
  }

  /**
   * The state is registered even outside a session. The arrival is sent only during a session;
   * otherwise syncAttachedControllers sends it when streaming starts.
   */
  override fun onInputDeviceAdded(deviceId: Int) {
    val device = resolveDevice(deviceId) ?: return
    if (isGameControllerDevice(device)) {
      val state = getOrCreateState(device) ?: return
      if (sessionActive) {
        sendControllerArrival(state)
      }
    }
  }

  /**
   * A device that has vanished or stopped reporting a controller source is released. One that is
   * still a controller is refreshed and announced if its arrival was never accepted.
   */
  override fun onInputDeviceChanged(deviceId: Int) {
    val device = resolveDevice(deviceId)
    if (device != null && isGameControllerDevice(device)) {
      val state = getOrCreateState(device) ?: return
      if (sessionActive && !state.arrivalSent) {
        sendControllerArrival(state)
      }
      return
    }

    releaseController(deviceId)
  }

  override fun onInputDeviceRemoved(deviceId: Int) {
    releaseController(deviceId)
  }

  /**
   * The listener is unregistered first so no new device callbacks arrive.
   * setStreamingActive(false) posts sensor teardown before quitSafely, which still runs messages
   * already due, so listeners are removed before the sensor thread ends.
   */
  fun release() {
    inputManager.unregisterInputDeviceListener(this)
    setStreamingActive(false)
    controllerStates.clear()
    slotOwners.fill(UNASSIGNED_DEVICE_ID)
    desktopMouseThread.quitSafely()
    sensorThread.quitSafely()
  }

  /**
   * Turning assist off releases any mouse buttons still marked as held and stops the mouse loop.
   */
  fun setInputConfig(config: InputConfig) {
    inputConfig = config
    if (!isDesktopMouseAssistEnabled()) {
      resetDesktopMouseState()
    }
  }

  fun setStreamingActive(sessionActive: Boolean) {
    // Set before anything else, because the refresh and arrival calls below read sessionActive.
    this.sessionActive = sessionActive
    // On stop, arrivals are marked unsent so the next session re-announces every controller; LED
    // sessions are closed and listeners and host rates are dropped.
    if (!sessionActive) {
      resetDesktopMouseState()
      var index = 0
      while (index < controllerStates.size()) {
        val state = controllerStates.valueAt(index)
        state.arrivalSent = false
        closeLightsSession(state)
        disableControllerSensors(state, clearRates = true)
        index += 1
      }
      return
    }

    // On start, the device list is rescanned, which reapplies stored motion rates, and then every
    // controller is announced.
    ensureKnownControllersRegistered()
    syncAttachedControllers()
  }

  /**
   * Returns the device's current slot if it already owns one, so repeat calls are idempotent.
   * Otherwise it claims the lowest free slot, or returns null when all four are taken. For
   * example, owners [5, free, 9, free] and device 12 give slot 1.
   */
  private fun allocateSlot(deviceId: Int): Int? {
    slotOwners.indexOf(deviceId).let { existingSlot ->
      if (existingSlot >= 0) {
        return existingSlot
      }
    }

    val freeSlot = slotOwners.indexOfFirst { it == UNASSIGNED_DEVICE_ID }
    if (freeSlot < 0) {
      return null
    }

    slotOwners[freeSlot] = deviceId
    return freeSlot
  }

  /**
   * Only for devices that pass hasRgbLed. It opens a LightsSession lazily, reuses it, and gives
   * every RGB-capable light the same colour. If listing the lights throws or finds none, nothing
   * happens.
   */
  private fun applyControllerLed(state: ControllerState, red: Byte, green: Byte, blue: Byte) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return
    }

    val device = state.inputDevice
    if (!hasRgbLed(device)) {
      return
    }

    runCatching {
      device.lightsManager.lights.filter { it.hasRgbControl() }
    }
      .getOrDefault(emptyList<Light>())
      .takeIf { it.isNotEmpty() }
      ?.let { rgbLights ->
        val session =
          state.lightsSession ?: run {
            // This return leaves applyControllerLed entirely when the session can't be opened; no
            // state changes, so the next request tries again.
            val createdSession = runCatching { device.lightsManager.openSession() }.getOrNull() ?: return
            state.lightsSession = createdSession
            createdSession
          }

        // Kotlin bytes are signed, so masking yields 0..255; a red of -1 becomes 255. The colour
        // is packed as opaque ARGB, so (255, 0, 128) becomes 0xFFFF0080.
        val redValue = red.toInt() and 0xFF
        val greenValue = green.toInt() and 0xFF
        val blueValue = blue.toInt() and 0xFF
        val color =
          (0xFF shl 24) or (redValue shl 16) or (greenValue shl 8) or blueValue
        val lightState = LightState.Builder().setColor(color).build()
        val requestBuilder = LightsRequest.Builder()
        rgbLights.forEach { light ->
          requestBuilder.addLight(light, lightState)
        }
        runCatching {
          session.requestLights(requestBuilder.build())
        }.onSuccess {
          Log.i(
            TAG,
            "Applied controller LED controller=${state.controllerNumber} rgb=$redValue,$greenValue,$blueValue",
          )
        }.onFailure { error ->
          Log.w(
            TAG,
            "Failed to apply controller LED for controller=${state.controllerNumber}: ${error.message}",
          )
          // Dropping the failed session makes the next request open a fresh one.
          closeLightsSession(state)
        }
      }
  }

  /**
   * Bit i is set when slot i has an owner. With four slots the mask fits in a Short.
   */
  private fun buildActiveGamepadMask(): Short {
    var activeMask = 0
    slotOwners.forEachIndexed { index: Int, deviceId: Int ->
      if (deviceId != UNASSIGNED_DEVICE_ID) {
        activeMask = activeMask or (1 shl index)
      }
    }
    return activeMask.toShort()
  }

  /**
   * A missing axis yields 0. The value is clamped to -1..1 and zeroed within the larger of the
   * device's flat region and STICK_DEADZONE. With flat 0.05, 0.12 gives 0 and 0.4 passes
   * unchanged, because nothing is rescaled.
   */
  private fun centeredAxisValue(device: InputDevice, event: MotionEvent, axis: Int): Float {
    if (axis == NO_AXIS) {
      return 0f
    }

    val range = motionRange(device, axis) ?: return 0f
    val value = event.getAxisValue(axis).coerceIn(-1f, 1f)
    return if (abs(value) > maxOf(range.flat, STICK_DEADZONE)) value else 0f
  }

  /**
   * Frees only this device's slot. Other controllers keep their numbers, because slots are never
   * compacted.
   */
  private fun clearSlot(deviceId: Int) {
    slotOwners.indexOf(deviceId).let { slotIndex ->
      if (slotIndex >= 0) {
        slotOwners[slotIndex] = UNASSIGNED_DEVICE_ID
      }
    }
  }

  private fun closeLightsSession(state: ControllerState) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return
    }

    // Close errors are ignored, and the reference is always dropped.
    runCatching { state.lightsSession?.close() }
    state.lightsSession = null
  }

  /**
   * Clamps the rate to 0..200, so 500 becomes 200 and a negative rate becomes 0. Any existing
   * listener of that type is removed first, so a rate change never leaves two listeners; a rate of
   * 0 only stops reporting. Unknown types return before any state changes.
   */
  private fun configureMotionReporting(state: ControllerState, motionType: Byte, reportRateHz: Short) {
    val clampedRateHz = reportRateHz.toInt().coerceIn(0, MAX_MOTION_REPORT_RATE_HZ).toShort()
    when (motionType) {
      MoonBridge.LI_MOTION_TYPE_ACCEL -> {
        state.accelReportRateHz = clampedRateHz
        unregisterMotionListener(state, motionType, notifyHost = false)
      }

      MoonBridge.LI_MOTION_TYPE_GYRO -> {
        state.gyroReportRateHz = clampedRateHz
        unregisterMotionListener(state, motionType, notifyHost = true)
      }

      else -> return
    }

    // Outside a session only the stored rate changes; reapplyMotionConfiguration registers the
    // listener later.
    if (sessionActive && clampedRateHz > 0) {
      registerMotionListener(state, motionType, clampedRateHz)
    }
  }

  /**
   * Known vendors map directly; any other device falls back to MoonBridge.guessControllerType on
   * its vendor and product ids.
   */
  private fun controllerType(device: InputDevice): Byte {
    return when (device.vendorId) {
      VENDOR_SONY -> MoonBridge.LI_CTYPE_PS
      VENDOR_NINTENDO -> MoonBridge.LI_CTYPE_NINTENDO
      VENDOR_MICROSOFT -> MoonBridge.LI_CTYPE_XBOX
      else -> MoonBridge.guessControllerType(device.vendorId, device.productId)
    }
  }

  /**
   * Builds a fresh listener per registration. Its lastValues start at zero, so a first sample of
   * exactly (0, 0, 0) is skipped.
   */
  private fun createSensorListener(
    state: ControllerState,
    controllerNumber: Short,
    motionType: Byte,
  ): SensorEventListener {
    return object : SensorEventListener {
      private val lastValues = FloatArray(3)

      override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        // Skip samples identical to the previous one.
        if (values[0] == lastValues[0] && values[1] == lastValues[1] && values[2] == lastValues[2]) {
          return
        }
        // Updated before the bridge and session checks, so a sample dropped there still counts as
        // seen.
        lastValues[0] = values[0]
        lastValues[1] = values[1]
        lastValues[2] = values[2]

        val x = values[0]
        val y = values[1]
        val z = values[2]
        val bridge = bridgeProvider() ?: return
        if (!sessionActive) {
          return
        }

        // Accelerometer values are forwarded in the units Android reports, m/s².
        if (motionType != MoonBridge.LI_MOTION_TYPE_GYRO) {
          bridge.sendControllerMotionEvent(controllerNumber.toByte(), motionType, x, y, z)
          return
        }

        // Gyro values are converted from radians to degrees.
        val xDegrees = x * RADIANS_TO_DEGREES
        // Gyroscope values are in rad/s, so 1 rad/s becomes about 57.3 deg/s.
        val yDegrees = y * RADIANS_TO_DEGREES
        val zDegrees = z * RADIANS_TO_DEGREES
        bridge.sendControllerMotionEvent(controllerNumber.toByte(), motionType, xDegrees, yDegrees, zDegrees)

        // Throttles logging to once per second per controller. The timestamp lives in
        // ControllerState, so the throttle survives listener re-registration.
        val now = SystemClock.elapsedRealtime()
        if (now - state.lastGyroLogElapsedMs >= 1000L) {
          state.lastGyroLogElapsedMs = now
          Log.i(
            TAG,
            "Sent gyro sample controller=$controllerNumber deg=($xDegrees, $yDegrees, $zDegrees)",
          )
        }
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
  }

  // Maps stick deflection beyond the deadzone onto a non-linear cursor speed.
  private fun desktopMouseDelta(value: Float): Int {
    // Deflection above DESKTOP_MOUSE_DEADZONE is rescaled to 0..1, raised to the power 1.55,
    // mapped onto 2.5..20, truncated to at least 1, and given the input's sign. For example, 1.0
    // gives 20, 0.5 gives 6, 0.2 gives 2 and -0.5 gives -6.
    val magnitude = abs(value)
    if (magnitude <= DESKTOP_MOUSE_DEADZONE) {
      return 0
    }

    val normalized = ((magnitude - DESKTOP_MOUSE_DEADZONE) / (1f - DESKTOP_MOUSE_DEADZONE)).coerceIn(0f, 1f)
    val speed =
      (normalized.toDouble().pow(1.55).toFloat() * DESKTOP_MOUSE_SPEED_RANGE + DESKTOP_MOUSE_MIN_SPEED)
        .toInt()
        .coerceAtLeast(1)
    return if (value > 0f) speed else -speed
  }

  /**
   * Posted to the sensor thread so it runs after any pending configuration. With clearRates false
   * the host's rates survive for reapplying; with true they are forgotten, as at session end or
   * device removal.
   */
  private fun disableControllerSensors(state: ControllerState, clearRates: Boolean) {
    sensorHandler.post {
      unregisterMotionListener(state, MoonBridge.LI_MOTION_TYPE_GYRO, notifyHost = true)
      unregisterMotionListener(state, MoonBridge.LI_MOTION_TYPE_ACCEL, notifyHost = false)
      if (clearRates) {
        state.gyroReportRateHz = 0
        state.accelReportRateHz = 0
      }
    }
  }

  /**
   * Tracks held state to drop duplicates: a repeated press or release returns true without
   * sending. Otherwise it records the new state and returns true only when the bridge accepts the
   * button with code 0.
   */
  private fun dispatchDesktopMouseButton(button: Int, pressed: Boolean): Boolean {
    val currentState = desktopMouseState
    when (button) {
      LEFT_MOUSE_BUTTON -> {
        if (currentState.leftButtonDown == pressed) {
          return true
        }
        desktopMouseState = currentState.copy(leftButtonDown = pressed)
      }

      RIGHT_MOUSE_BUTTON -> {
        if (currentState.rightButtonDown == pressed) {
          return true
        }
        desktopMouseState = currentState.copy(rightButtonDown = pressed)
      }

      else -> return false
    }

    return bridgeProvider()?.sendMouseButton(button, pressed)?.code == 0
  }

  /**
   * Sends zero buttons, triggers and sticks so the host isn't left holding the last input.
   * releaseController clears the slot first, so the mask no longer includes this controller.
   */
  private fun dispatchNeutralState(state: ControllerState) {
    val bridge = bridgeProvider() ?: return
    bridge.sendControllerInput(
      state.controllerNumber,
      buildActiveGamepadMask(),
      0,
      0,
      0,
      0,
      0,
      0,
      0,
    )
  }

  /**
   * Merges key and hat bits and logs only when buttons or triggers are non-zero. Returns true when
   * the bridge result code is 0.
   */
  private fun dispatchState(state: ControllerState): Boolean {
    val bridge = bridgeProvider() ?: return false
    val buttons = state.buttonFlags or state.hatButtonFlags
    if (buttons != 0 || state.leftTrigger.toInt() != 0 || state.rightTrigger.toInt() != 0) {
      Log.i(
        TAG,
        "Dispatch controller=${state.controllerNumber} buttons=0x${buttons.toString(16)} lt=${state.leftTrigger.toInt() and 0xFF} rt=${state.rightTrigger.toInt() and 0xFF} ls=(${state.leftStickX},${state.leftStickY}) rs=(${state.rightStickX},${state.rightStickY})",
      )
    }
    val result =
      bridge.sendControllerInput(
        state.controllerNumber,
        buildActiveGamepadMask(),
        buttons,
        state.leftTrigger,
        state.rightTrigger,
        state.leftStickX,
        state.leftStickY,
        state.rightStickX,
        state.rightStickY,
      )
    return result.code == 0
  }

  /**
   * Reconciles with InputManager's current ids: controllers are created or refreshed, and ids now
   * belonging to non-controllers are released. Ids that no longer resolve are skipped;
   * onInputDeviceRemoved releases those.
   */
  private fun ensureKnownControllersRegistered() {
    inputManager.inputDeviceIds.forEach { deviceId ->
      val device = resolveDevice(deviceId) ?: return@forEach
      if (isGameControllerDevice(device)) {
        getOrCreateState(device)
      } else {
        releaseController(deviceId)
      }
    }
  }

  /**
   * Linear scan, which is fine with at most four entries.
   */
  private fun findStateByControllerNumber(controllerNumber: Short): ControllerState? {
    var index = 0
    while (index < controllerStates.size()) {
      val state = controllerStates.valueAt(index)
      if (state.controllerNumber == controllerNumber) {
        return state
      }
      index += 1
    }
    return null
  }

  /**
   * An existing state is refreshed with the new InputDevice and sensor manager. A new one needs a
   * free slot, so this returns null when all four are taken. Callers send any arrival themselves.
   */
  private fun getOrCreateState(device: InputDevice): ControllerState? {
    controllerStates.get(device.id)?.let { existing ->
      refreshControllerState(existing, device)
      return existing
    }

    val slot = allocateSlot(device.id) ?: return null
    return ControllerState(
      deviceId = device.id,
      inputDevice = device,
      controllerNumber = slot.toShort(),
      sensorManager = resolveSensorManager(device),
    ).also { created ->
      controllerStates.put(device.id, created)
    }
  }

  private fun hasAxis(device: InputDevice, axis: Int): Boolean {
    return motionRange(device, axis) != null
  }

  private fun hasDesktopMouseMotion(
    state: DesktopMouseState = desktopMouseState,
  ): Boolean {
    // With no argument it reads the current volatile snapshot.
    return abs(state.movementX) > DESKTOP_MOUSE_DEADZONE ||
      abs(state.movementY) > DESKTOP_MOUSE_DEADZONE
  }

  /**
   * Needs Android 12 and at least one RGB-capable light; below Android 14 only PS-type controllers
   * qualify. The result decides both the LI_CCAP_RGB_LED capability and whether LED requests
   * apply.
   */
  private fun hasRgbLed(device: InputDevice): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return false
    }
    val hasRgbLight =
      runCatching { device.lightsManager.lights.any { it.hasRgbControl() } }
        .getOrDefault(false)
    if (!hasRgbLight) {
      return false
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
      controllerType(device) == MoonBridge.LI_CTYPE_PS
  }

  /**
   * Both the controller flag and touchpad mouse mode are required.
   */
  private fun isDesktopMouseAssistEnabled(): Boolean {
    return inputConfig.controllerDesktopMouseEnabled &&
      inputConfig.mouseMode == MouseMode.TOUCHPAD
  }

  /**
   * A device counts if either source's full bit mask is present.
   */
  private fun isGameControllerDevice(device: InputDevice): Boolean {
    return (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
      (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
  }

  /**
   * Null when the device doesn't report the axis; hasAxis and the deadzone logic build on this.
   */
  private fun motionRange(device: InputDevice, axis: Int): InputDevice.MotionRange? {
    return device.motionRanges.firstOrNull { range -> range.axis == axis }
  }

  /**
   * Reruns configuration for each non-zero stored rate that has no listener, which registers one
   * on the current sensor manager.
   */
  private fun reapplyMotionConfiguration(state: ControllerState) {
    if (!sessionActive) {
      return
    }

    if (state.gyroReportRateHz > 0 && state.gyroListener == null) {
      configureMotionReporting(state, MoonBridge.LI_MOTION_TYPE_GYRO, state.gyroReportRateHz)
    }
    if (state.accelReportRateHz > 0 && state.accelListener == null) {
      configureMotionReporting(state, MoonBridge.LI_MOTION_TYPE_ACCEL, state.accelReportRateHz)
    }
  }

  /**
   * When the device's sensor manager has changed, the old listeners are torn down while the rates
   * are kept, and the stored rates are then reapplied. Both run on the sensor thread, the teardown
   * still on the old manager.
   */
  private fun refreshControllerState(state: ControllerState, device: InputDevice) {
    val sensorManager = resolveSensorManager(device)
    if (state.sensorManager != sensorManager) {
      disableControllerSensors(state, clearRates = false)
    }
    state.inputDevice = device
    sensorHandler.post {
      state.sensorManager = sensorManager
      reapplyMotionConfiguration(state)
    }
  }

  /**
   * Needs a sensor manager and a default sensor of the matching type, or nothing is registered.
   * The listener is stored in the state so unregisterMotionListener can find it.
   */
  private fun registerMotionListener(state: ControllerState, motionType: Byte, reportRateHz: Short) {
    val sensorManager = state.sensorManager ?: return
    val sensorType =
      when (motionType) {
        MoonBridge.LI_MOTION_TYPE_GYRO -> Sensor.TYPE_GYROSCOPE
        MoonBridge.LI_MOTION_TYPE_ACCEL -> Sensor.TYPE_ACCELEROMETER
        else -> return
      }
    val sensor = sensorManager.getDefaultSensor(sensorType) ?: return

    val listener =
      createSensorListener(state, state.controllerNumber, motionType)

    // Sampling period in microseconds derived from the requested rate.
    sensorManager.registerListener(
      listener,
      sensor,
      1_000_000 / reportRateHz.toInt().coerceAtLeast(1),
      sensorHandler,
    )

    if (motionType == MoonBridge.LI_MOTION_TYPE_ACCEL) {
      state.accelListener = listener
    } else if (motionType == MoonBridge.LI_MOTION_TYPE_GYRO) {
      state.gyroListener = listener
    }

    Log.i(
      TAG,
      "Registered ${motionTypeName(motionType)} listener for controller=${state.controllerNumber} sensor=${sensor.name} rateHz=${reportRateHz}",
    )
  }

  /**
   * The state and slot are removed before the neutral packet, so its mask excludes this
   * controller. An id with no state only has its slot cleared, and nothing is sent.
   */
  private fun releaseController(deviceId: Int) {
    val state = controllerStates.get(deviceId)
    controllerStates.remove(deviceId)
    clearSlot(deviceId)
    if (state != null) {
      state.arrivalSent = false
      closeLightsSession(state)
      disableControllerSensors(state, clearRates = true)
      if (isDesktopMouseAssistEnabled()) {
        resetDesktopMouseState()
      }
      dispatchNeutralState(state)
    }
  }

  /**
   * Cancels pending loop runs and clears the snapshot, then sends a release for each button
   * recorded as held. Movement needs no undo because it is relative.
   */
  private fun resetDesktopMouseState() {
    desktopMouseHandler.removeCallbacksAndMessages(null)
    desktopMouseLoopScheduled = false
    val mouseState = desktopMouseState
    desktopMouseState = DesktopMouseState()

    val bridge = bridgeProvider() ?: return
    if (mouseState.leftButtonDown) {
      bridge.sendMouseButton(LEFT_MOUSE_BUTTON, false)
    }
    if (mouseState.rightButtonDown) {
      bridge.sendMouseButton(RIGHT_MOUSE_BUTTON, false)
    }
  }

  /**
   * Prefers the event's own device and falls back to a lookup by id, which yields null once a
   * device is gone.
   */
  private fun resolveDevice(deviceId: Int, device: InputDevice? = null): InputDevice? {
    if (device != null) {
      return device
    }
    return inputManager.getInputDevice(deviceId)
  }

  /**
   * Z/RZ is preferred, then RX/RY, and both axes of a pair are required. Without either pair,
   * NO_AXIS makes the right stick read 0.
   */
  private fun resolveRightStickAxes(device: InputDevice): Pair<Int, Int> {
    return when {
      hasAxis(device, MotionEvent.AXIS_Z) && hasAxis(device, MotionEvent.AXIS_RZ) ->
        MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ
      hasAxis(device, MotionEvent.AXIS_RX) && hasAxis(device, MotionEvent.AXIS_RY) ->
        MotionEvent.AXIS_RX to MotionEvent.AXIS_RY
      else -> NO_AXIS to NO_AXIS
    }
  }

  // Controller sensors are used on Android 13+, or on Android 12 for Sony and Nintendo controllers.
  private fun resolveSensorManager(device: InputDevice): SensorManager? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return null
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
      (Build.VERSION.SDK_INT != Build.VERSION_CODES.S ||
        (device.vendorId != VENDOR_SONY && device.vendorId != VENDOR_NINTENDO))
    ) {
      return null
    }

    // Also returns null when the device reports neither an accelerometer nor a gyroscope, so no
    // motion capability is advertised.
    val manager = device.sensorManager
    val hasMotionSensor =
      manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null ||
        manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
    if (!hasMotionSensor) {
      return null
    }
    return manager
  }

  /**
   * LTRIGGER/RTRIGGER is preferred, then BRAKE/GAS. With neither pair, the triggers read 0 and no
   * analog-trigger capability is advertised.
   */
  private fun resolveTriggerAxes(device: InputDevice): Pair<Int, Int> {
    return when {
      hasAxis(device, MotionEvent.AXIS_LTRIGGER) && hasAxis(device, MotionEvent.AXIS_RTRIGGER) ->
        MotionEvent.AXIS_LTRIGGER to MotionEvent.AXIS_RTRIGGER
      hasAxis(device, MotionEvent.AXIS_BRAKE) && hasAxis(device, MotionEvent.AXIS_GAS) ->
        MotionEvent.AXIS_BRAKE to MotionEvent.AXIS_GAS
      else -> NO_AXIS to NO_AXIS
    }
  }

  private fun scaleStickAxis(value: Float): Short {
    // ±1 maps to ±32766, and 0.5 to 16383, truncating toward zero.
    return (value.coerceIn(-1f, 1f) * STICK_SCALE).toInt().toShort()
  }

  private fun scaleTriggerAxis(value: Float): Byte {
    // 0.5 gives 127 and 1.0 gives 255, which is -1 as a signed Byte; the dispatch log masks it
    // back with 0xFF.
    return (value.coerceIn(0f, 1f) * TRIGGER_SCALE).toInt().toByte()
  }

  private fun scheduleDesktopMouseLoop() {
    if (desktopMouseLoopScheduled) {
      return
    }

    desktopMouseLoopScheduled = true
    desktopMouseHandler.post(desktopMouseLoop)
  }

  /**
   * Returns the existing status when no session is active or the arrival was already sent. The
   * supported-button mask comes from asking the device for each mapped key, and capability bits
   * come from triggers, sensors and the RGB LED. arrivalSent is set only on code 0, so a failure
   * is retried by onInputDeviceChanged or the next session.
   */
  private fun sendControllerArrival(state: ControllerState): Boolean {
    if (!sessionActive || state.arrivalSent) {
      return state.arrivalSent
    }

    val bridge = bridgeProvider() ?: return false
    val device = state.inputDevice
    val buttonFlags = BUTTON_FLAG_MAP.entries.fold(0) { currentFlags, entry ->
      val (androidKeyCode, moonlightButtonFlag) = entry
      // One key is queried per call; firstOrNull treats an empty result as unsupported.
      if (device.hasKeys(androidKeyCode).firstOrNull() == true) {
        currentFlags or moonlightButtonFlag
      } else {
        currentFlags
      }
    }
    // Hat axes advertise all four d-pad directions even when the device reports no d-pad keys.
    val withDpadButtons =
      buttonFlags
        .let { flags ->
          if (hasAxis(device, MotionEvent.AXIS_HAT_X)) {
            flags or LEFT_FLAG or RIGHT_FLAG
          } else {
            flags
          }
        }
        .let { flags ->
          if (hasAxis(device, MotionEvent.AXIS_HAT_Y)) {
            flags or UP_FLAG or DOWN_FLAG
          } else {
            flags
          }
        }
    val sensorManager = state.sensorManager
    val hasTriggers =
      resolveTriggerAxes(device).let { axes ->
        axes.first != NO_AXIS || axes.second != NO_AXIS
      }
    // For example, analog triggers and a gyroscope give 0x0001 | 0x0020 = 0x0021.
    val caps =
      0
        .let { value -> if (hasTriggers) value or LI_CCAP_ANALOG_TRIGGERS else value }
        .let { value ->
          if (sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            value or LI_CCAP_ACCEL
          } else {
            value
          }
        }
        .let { value ->
          if (sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            value or LI_CCAP_GYRO
          } else {
            value
          }
        }.let { value ->
          if (hasRgbLed(device)) {
            value or LI_CCAP_RGB_LED
          } else {
            value
          }
        }

    val result =
      bridge.sendControllerArrivalEvent(
        state.controllerNumber.toByte(),
        buildActiveGamepadMask(),
        controllerType(device),
        withDpadButtons,
        caps.toShort(),
      )
    state.arrivalSent = result.code == 0
    Log.i(
      TAG,
      "Controller arrival device=${device.name} controller=${state.controllerNumber} vendor=${device.vendorId} product=${device.productId} gyroCap=${caps and LI_CCAP_GYRO != 0} accelCap=${caps and LI_CCAP_ACCEL != 0} rgbLedCap=${caps and LI_CCAP_RGB_LED != 0} result=${result.code}",
    )
    return state.arrivalSent
  }

  /**
   * Each state sends at most once, because sendControllerArrival checks arrivalSent.
   */
  private fun syncAttachedControllers() {
    var index = 0
    while (index < controllerStates.size()) {
      val state = controllerStates.valueAt(index)
      sendControllerArrival(state)
      index += 1
    }
  }

  /**
   * An axis with a negative minimum is treated as -1..1, resting at -1, and remapped to 0..1, so a
   * raw 0 becomes 0.5. The deadzone is the larger of the axis flat region and TRIGGER_DEADZONE, so
   * 0.1 on a 0..1 axis gives 0.
   */
  private fun triggerValue(device: InputDevice, event: MotionEvent, axis: Int): Float {
    if (axis == NO_AXIS) {
      return 0f
    }

    val range = motionRange(device, axis) ?: return 0f
    val rawValue = event.getAxisValue(axis)
    val normalized =
      if (range.min < 0f) {
        ((rawValue + 1f) / 2f).coerceIn(0f, 1f)
      } else {
        rawValue.coerceIn(0f, 1f)
      }
    return if (normalized > maxOf(range.flat, TRIGGER_DEADZONE)) normalized else 0f
  }

  /**
   * Does nothing when no listener of that type is stored. Removing the gyro listener during a
   * session with notifyHost sends one all-zero gyro sample; the accelerometer never sends one.
   */
  private fun unregisterMotionListener(
    state: ControllerState,
    motionType: Byte,
    notifyHost: Boolean,
  ) {
    val sensorManager = state.sensorManager

    if (motionType == MoonBridge.LI_MOTION_TYPE_ACCEL) {
      state.accelListener?.let { listener ->
        sensorManager?.unregisterListener(listener)
        state.accelListener = null
      }
      return
    }

    if (motionType == MoonBridge.LI_MOTION_TYPE_GYRO) {
      state.gyroListener?.let { listener ->
        sensorManager?.unregisterListener(listener)
        state.gyroListener = null
        if (notifyHost && sessionActive) {
          bridgeProvider()?.sendControllerMotionEvent(
            state.controllerNumber.toByte(),
            motionType,
            0f,
            0f,
            0f,
          )
        }
      }
    }
  }

  /**
   * Stores the latest left-stick values. Deflection outside the deadzone starts the loop;
   * otherwise any pending run is cancelled so the cursor stops as soon as the stick is released.
   */
  private fun updateDesktopMouseMotion(device: InputDevice, event: MotionEvent) {
    desktopMouseState =
      desktopMouseState.copy(
        movementX = centeredAxisValue(device, event, MotionEvent.AXIS_X),
        movementY = centeredAxisValue(device, event, MotionEvent.AXIS_Y),
      )

    if (hasDesktopMouseMotion(desktopMouseState)) {
      scheduleDesktopMouseLoop()
    } else {
      desktopMouseHandler.removeCallbacks(desktopMouseLoop)
      desktopMouseLoopScheduled = false
    }
  }

  /**
   * Under assist the left stick drives the mouse and is reported as centred. Both Y axes are
   * negated because Android reports down as positive.
   */
  private fun updateMotionState(
    state: ControllerState,
    device: InputDevice,
    event: MotionEvent,
    desktopMouseAssist: Boolean,
  ) {
    if (desktopMouseAssist) {
      updateDesktopMouseMotion(device, event)
      state.leftStickX = 0
      state.leftStickY = 0
    } else {
      state.leftStickX = scaleStickAxis(centeredAxisValue(device, event, MotionEvent.AXIS_X))
      state.leftStickY = scaleStickAxis(-centeredAxisValue(device, event, MotionEvent.AXIS_Y))
    }

    val (rightXAxis, rightYAxis) = resolveRightStickAxes(device)
    state.rightStickX = scaleStickAxis(centeredAxisValue(device, event, rightXAxis))
    state.rightStickY = scaleStickAxis(-centeredAxisValue(device, event, rightYAxis))

    val (leftTriggerAxis, rightTriggerAxis) = resolveTriggerAxes(device)
    state.leftTrigger = scaleTriggerAxis(triggerValue(device, event, leftTriggerAxis))
    state.rightTrigger = scaleTriggerAxis(triggerValue(device, event, rightTriggerAxis))

    // Recomputed on every motion event. hatX -1 with hatY 0 gives LEFT_FLAG only, while a diagonal
    // sets one horizontal and one vertical bit.
    state.hatButtonFlags = 0
    val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
    val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
    when {
      hatX < -DPAD_THRESHOLD -> state.hatButtonFlags = state.hatButtonFlags or LEFT_FLAG
      hatX > DPAD_THRESHOLD -> state.hatButtonFlags = state.hatButtonFlags or RIGHT_FLAG
    }
    when {
      hatY < -DPAD_THRESHOLD -> state.hatButtonFlags = state.hatButtonFlags or UP_FLAG
      hatY > DPAD_THRESHOLD -> state.hatButtonFlags = state.hatButtonFlags or DOWN_FLAG
    }
  }

  companion object {
    private const val TAG = "MoonlightController"

    private const val MAX_CONTROLLERS = 4
    private const val NO_AXIS = -1
    private const val UNASSIGNED_DEVICE_ID = Int.MIN_VALUE

    /**
     * Used to scale stick values; ±1 maps to ±32766.
     */
    private const val STICK_SCALE = 0x7FFE
    private const val TRIGGER_SCALE = 0xFF
    private const val STICK_DEADZONE = 0.15f
    private const val TRIGGER_DEADZONE = 0.13f
    private const val DESKTOP_MOUSE_DEADZONE = 0.18f
    private const val DESKTOP_MOUSE_MIN_SPEED = 2.5f
    private const val DESKTOP_MOUSE_SPEED_RANGE = 17.5f
    private const val DESKTOP_MOUSE_INTERVAL_MS = 12L
    private const val LEFT_MOUSE_BUTTON = 0x01
    private const val RIGHT_MOUSE_BUTTON = 0x03
    private const val DPAD_THRESHOLD = 0.5f
    private const val RADIANS_TO_DEGREES = 57.29578f

    private const val UP_FLAG = 0x0001
    private const val DOWN_FLAG = 0x0002
    private const val LEFT_FLAG = 0x0004
    private const val RIGHT_FLAG = 0x0008
    private const val PLAY_FLAG = 0x0010
    private const val BACK_FLAG = 0x0020
    private const val LS_CLK_FLAG = 0x0040
    private const val RS_CLK_FLAG = 0x0080
    private const val LB_FLAG = 0x0100
    private const val RB_FLAG = 0x0200
    private const val SPECIAL_BUTTON_FLAG = 0x0400
    private const val A_FLAG = 0x1000
    private const val B_FLAG = 0x2000
    private const val X_FLAG = 0x4000
    private const val Y_FLAG = 0x8000
    private const val MISC_FLAG = 0x200000
    private const val TOUCHPAD_FLAG = 0x100000

    private const val VENDOR_SONY = 0x054C
    private const val VENDOR_NINTENDO = 0x057E
    private const val VENDOR_MICROSOFT = 0x045E

    private const val LI_CCAP_ANALOG_TRIGGERS = 0x0001
    private const val LI_CCAP_ACCEL = 0x0010
    private const val LI_CCAP_GYRO = 0x0020
    private const val LI_CCAP_RGB_LED = 0x0080

    /**
     * Upper limit that configureMotionReporting clamps host rates to.
     */
    private const val MAX_MOTION_REPORT_RATE_HZ = 200
    /**
     * Used only for log text.
     */
    private fun motionTypeName(motionType: Byte): String {
      return when (motionType) {
        MoonBridge.LI_MOTION_TYPE_GYRO -> "gyro"
        MoonBridge.LI_MOTION_TYPE_ACCEL -> "accel"
        else -> "unknown(${motionType.toInt()})"
      }
    }

    /**
     * Used both to flip bits on key events and to build the supported-button mask for arrivals.
     * Some keycodes share a flag (START and MENU, SELECT and BACK), so releasing either clears the
     * shared bit.
     */
    private val BUTTON_FLAG_MAP =
      mapOf(
        KeyEvent.KEYCODE_BUTTON_A to A_FLAG,
        KeyEvent.KEYCODE_BUTTON_B to B_FLAG,
        KeyEvent.KEYCODE_BUTTON_X to X_FLAG,
        KeyEvent.KEYCODE_BUTTON_Y to Y_FLAG,
        KeyEvent.KEYCODE_DPAD_UP to UP_FLAG,
        KeyEvent.KEYCODE_DPAD_DOWN to DOWN_FLAG,
        KeyEvent.KEYCODE_DPAD_LEFT to LEFT_FLAG,
        KeyEvent.KEYCODE_DPAD_RIGHT to RIGHT_FLAG,
        KeyEvent.KEYCODE_DPAD_UP_LEFT to (UP_FLAG or LEFT_FLAG),
        KeyEvent.KEYCODE_DPAD_UP_RIGHT to (UP_FLAG or RIGHT_FLAG),
        KeyEvent.KEYCODE_DPAD_DOWN_LEFT to (DOWN_FLAG or LEFT_FLAG),
        KeyEvent.KEYCODE_DPAD_DOWN_RIGHT to (DOWN_FLAG or RIGHT_FLAG),
        KeyEvent.KEYCODE_BUTTON_L1 to LB_FLAG,
        KeyEvent.KEYCODE_BUTTON_R1 to RB_FLAG,
        KeyEvent.KEYCODE_BUTTON_THUMBL to LS_CLK_FLAG,
        KeyEvent.KEYCODE_BUTTON_THUMBR to RS_CLK_FLAG,
        KeyEvent.KEYCODE_BUTTON_START to PLAY_FLAG,
        KeyEvent.KEYCODE_MENU to PLAY_FLAG,
        KeyEvent.KEYCODE_BUTTON_SELECT to BACK_FLAG,
        KeyEvent.KEYCODE_BACK to BACK_FLAG,
        KeyEvent.KEYCODE_BUTTON_MODE to SPECIAL_BUTTON_FLAG,
        KeyEvent.KEYCODE_MEDIA_RECORD to MISC_FLAG,
        KeyEvent.KEYCODE_BUTTON_1 to TOUCHPAD_FLAG,
      )
  }
}
