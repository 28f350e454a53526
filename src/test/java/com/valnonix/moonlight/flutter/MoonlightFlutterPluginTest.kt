/*
 * Launches MainActivity under Robolectric with GamepadHardware shadowing the gamepad, and drives
 * its Flutter engine's messenger through DartSide as the Dart app does, while EngineFixture's
 * StandInHost acts as the host. Calls go to the plugin's method channel, mostly execute with an
 * action and args, and replies come back as maps in which code 0 means success. Events are maps
 * with a type and a payload. The gamepad, mouse, sensor and LED tests first reach streaming, then
 * check what the host prints or what the shadowed hardware records. Setup declares the decoder and
 * gamepad before the activity is built, and teardown destroys the activity before closing the
 * fixture.
 */
package com.valnonix.moonlight.flutter

import android.content.Context
import android.hardware.Sensor
import android.hardware.input.InputManager
import android.net.wifi.WifiManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.valnonix.computer.GamepadHardware
import com.valnonix.computer.MainActivity
import com.valnonix.computer.ScriptRun
import com.valnonix.moonlight.engine.DeviceDecoders
import com.valnonix.moonlight.engine.EngineFixture
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder

/**
 * The plugin's channels as the Flutter app uses them, in MainActivity's engine, against the stand-in
 * host, with a gamepad that has an accelerometer and an RGB light.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GamepadHardware::class])
class MoonlightFlutterPluginTest {
  private val fixture = EngineFixture()
  /**
   * Built here, but only created and started by controller.setup() in start.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var dart: DartSide
  /**
   * A getter, because flutterEngine is read only once setup has run.
   */
  private val engine get() = controller.get().flutterEngine!!

  @Before fun start() {
    DeviceDecoders.declareH264Decoder()
    ScriptRun.declareGamepad(ScriptRun.GAMEPAD_ID)
    controller.setup()
    // DartSide registers its event listener when it is constructed, so events are kept from this
    // point on.
    dart = DartSide(engine.binaryMessenger) {}
  }

  @After fun close() {
    controller.pause().stop().destroy()
    fixture.close()
  }

  /**
   * The fixture's host is merged into args, and the reply is cast to a map.
   */
  private fun execute(action: String, vararg args: Pair<String, Any?>) =
    dart.call("execute", mapOf("action" to action, "args" to mapOf("host" to fixture.address, *args))) as Map<*, *>

  /**
   * Payloads of one event type, in arrival order.
   */
  private fun payloadsOf(type: String) = dart.events.map { it as Map<*, *> }.filter { it["type"] == type }.map { it["payload"] }

  private fun videoOutput() = dart.call("getVideoOutputState", null)

  /**
   * The number of locks the shadow WifiManager currently holds.
   */
  private fun wifiLocks() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount

  @Test fun pairSendsThePinAndPairs() {
    assertEquals(0, execute("pair", "pin" to EngineFixture.PIN)["code"])
    dart.awaitEvent("pair_state", "state", "SUCCEEDED")
    // The pairing_pin event carries both the host and the PIN.
    assertEquals(listOf(mapOf("host" to fixture.address, "pin" to EngineFixture.PIN)), payloadsOf("pairing_pin"))
  }

  @Test fun listGivesTheHostsApps() {
    execute("pair", "pin" to EngineFixture.PIN)
    val apps = (execute("list")["data"] as Map<*, *>)["apps"] as List<*>
    assertEquals(listOf("Desktop", "Notepad"), apps.map { (it as Map<*, *>)["name"] })
    dart.awaitEvent("list_state", "state", "SUCCEEDED")
  }

  private fun streaming() {
    execute("pair", "pin" to EngineFixture.PIN)
    // A texture is created before stream so the video has an output.
    dart.call("createTexture", mapOf("width" to 640, "height" to 360))
    assertEquals(0, execute("stream", "app" to "Desktop", "width" to 640, "height" to 360, "fps" to 30)["code"])
    // Blocks until a stream_state event reports STREAMING.
    dart.awaitEvent("stream_state", "state", "STREAMING")
  }

  @Test fun streamReachesStreamingWithTheGamepadMaskAndTheWifiLockUntilStopped() {
    // With a second gamepad, two are connected, so mask bits 0 and 1 give gamepadmask=3.
    ScriptRun.declareGamepad(ScriptRun.GAMEPAD_ID + 1)
    streaming()
    dart.awaitEvent("session_started", "app", "Desktop")
    assertTrue(fixture.hostPrinted("gamepadmask=3"))
    // Two Wi-Fi locks are held while streaming and none after stop.
    assertEquals(2, wifiLocks())
    assertEquals(0, dart.call("stopStream", null).let { (it as Map<*, *>)["code"] })
    dart.awaitEvent("stream_state", "state", "ENDED")
    assertEquals(0, wifiLocks())
  }

  @Test fun gamepadThroughTheActivityReachesTheHostMapped() {
    streaming()
    // Waits for controller 0 to arrive at the host before sending any input.
    assertTrue(fixture.hostPrinted("controller-arrival 0 mask=0x1 type=1"))
    ScriptRun.sendKey(controller.get(), KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN)
    // The A press on its own shows as buttons=0x1000.
    assertTrue(fixture.hostPrinted("controller 0 mask=0x1 buttons=0x1000 lt=0 rt=0 ls=0,0 rs=0,0"))
    // Left stick right and half up, right stick (Z in its deadzone) down, left trigger full, right
    // trigger in its deadzone, hat left and down.
    assertTrue(ScriptRun.moveAxes(controller.get(), mapOf(MotionEvent.AXIS_X to 1f, MotionEvent.AXIS_Y to -0.5f,
      MotionEvent.AXIS_Z to 0.1f, MotionEvent.AXIS_RZ to 1f, MotionEvent.AXIS_LTRIGGER to 1f,
      MotionEvent.AXIS_RTRIGGER to 0.1f, MotionEvent.AXIS_HAT_X to -1f, MotionEvent.AXIS_HAT_Y to 1f)))
    // X of 1 becomes 32766, and Y of -0.5 (half up) becomes 16383 with the sign flipped. Z of 0.1
    // falls to 0, RZ of 1 becomes -32766, the left trigger gives 255 and the right gives 0.
    // buttons=0x1006 is A's 0x1000, still held, plus 0x006 from the hat.
    assertTrue(fixture.hostPrinted("controller 0 mask=0x1 buttons=0x1006 lt=255 rt=0 ls=32766,16383 rs=0,-32766"))
  }

  /**
   * The sensor manager of the declared gamepad's InputDevice; the !! fails if the device is
   * missing.
   */
  private fun gamepadSensors() = (RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE) as InputManager)
    .getInputDevice(ScriptRun.GAMEPAD_ID)!!.sensorManager

  @Test fun hostLedRequestColoursTheGamepadsLight() {
    streaming()
    assertTrue(fixture.hostPrinted("controller-arrival 0 mask=0x1 type=1 buttons=0xf33f capabilities=0x91"))
    fixture.host.command("led 0 255 0 128")
    // The colour list is polled because the LED request arrives from the host while the test is
    // running.
    assertTrue(fixture.await { GamepadHardware.get().colors.isNotEmpty() })
    // One opaque ARGB colour whose red, green and blue bytes are 0xFF, 0x00 and 0x80, that is 255,
    // 0 and 128 as in the command.
    assertEquals(listOf(0xFFFF0080.toInt()), GamepadHardware.get().colors)
  }

  @Test fun hostMotionRequestListensToTheGamepadsAccelerometerAndSendsItsReadings() {
    streaming()
    assertTrue(fixture.hostPrinted("controller-arrival 0 mask=0x1 type=1"))
    fixture.host.command("motion 0 1 100")
    val sensors = shadowOf(gamepadSensors())
    // The motion request makes the plugin register a sensor listener; the loop polls until one is
    // present.
    assertTrue(fixture.await { sensors.listeners.isNotEmpty() })
    val accelerometer = gamepadSensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, -2f, 9.5f)).build())
    // The readings 1, -2 and 9.5 reach the host, printed with three decimals.
    assertTrue(fixture.hostPrinted("controller-motion 0 type=1 x=1.000 y=-2.000 z=9.500"))

    // Gamepad input keeps the listener.
    val listening = sensors.listeners.toList()
    ScriptRun.sendKey(controller.get(), KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN)
    // The listener list is identical before and after the A press, so input neither removes nor
    // replaces the listener.
    assertEquals(listening, sensors.listeners.toList())
  }

  @Test fun textureIsCreatedAndReleased() {
    val id = dart.call("createTexture", mapOf("width" to 640, "height" to 360))
    assertTrue(id is Long)
    // After createTexture, a SURFACE_PRODUCER output is attached, and ownedByBridge stays false.
    assertEquals(mapOf("attached" to true, "kind" to "SURFACE_PRODUCER", "ownedByBridge" to false), videoOutput())
    assertEquals(true, dart.call("releaseTexture", null))
    // releaseTexture answers true and detaches the output, which returns to NONE.
    assertEquals(mapOf("attached" to false, "kind" to "NONE", "ownedByBridge" to false), videoOutput())
  }

  @Test fun surfaceViewAttachesItsSurfaceUntilDisposed() {
    val view = ScriptRun.showSurfaceView(engine, controller.get(), mapOf("nativeInputEnabled" to true), 640, 360)
    // The platform view's surface becomes a SURFACE output, reported both by the call and by an
    // event.
    assertEquals("SURFACE", (videoOutput() as Map<*, *>)["kind"])
    dart.awaitEvent("video_output_state", "kind", "SURFACE")
    view.dispose()
    // Disposing the view detaches its surface.
    assertEquals("NONE", (videoOutput() as Map<*, *>)["kind"])
  }

  @Test fun mouseOnTheSurfaceViewReachesTheHostAndACancelledDragReleasesTheButton() {
    streaming()
    val view = ScriptRun.showSurfaceView(engine, controller.get(), mapOf("nativeInputEnabled" to true), 640, 360).view!!
    // Builds a one-pointer mouse event at (10, 20) from SOURCE_MOUSE with the given action and
    // button state.
    fun mouse(action: Int, buttons: Int) = MotionEvent.obtain(0L, 0L, action, 1,
      arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }),
      arrayOf(MotionEvent.PointerCoords().apply { x = 10f; y = 20f }), 0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
    assertTrue(view.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY)))
    assertTrue(fixture.hostPrinted("mouse-button-down 1"))
    // A cancel with no buttons held still makes the host see button 1 released.
    assertTrue(view.dispatchTouchEvent(mouse(MotionEvent.ACTION_CANCEL, 0)))
    assertTrue(fixture.hostPrinted("mouse-button-up 1"))
  }

  @Test fun nativePointerInputNeedsEnabled() {
    // Without an enabled argument, the call fails with invalid_args and that message.
    assertEquals(DartSide.Error("invalid_args", "Missing enabled", null), dart.call("setNativePointerInputEnabled", emptyMap<String, Any>()))
    assertEquals(mapOf("ok" to true), dart.call("setNativePointerInputEnabled", mapOf("enabled" to true)))
  }

  @Test fun unattachedPluginAnswersNotReady() {
    var error: String? = null
    // A plugin that was never attached to an engine answers not_ready.
    MoonlightFlutterPlugin().onMethodCall(MethodCall("getInputConfig", null), object : MethodChannel.Result {
      override fun success(result: Any?) {}
      override fun error(code: String, message: String?, details: Any?) { error = code }
      override fun notImplemented() {}
    })
    assertEquals("not_ready", error)
  }
}
