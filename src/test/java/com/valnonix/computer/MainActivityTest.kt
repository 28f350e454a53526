/*
 * Runs MainActivity under Robolectric. A back key press with no gamepad source finishes the
 * activity. A start call on the keep_alive channel starts StreamingKeepAliveService, which enters
 * the foreground; once its task is removed, it calls appTaskRemoved on the Dart side and stops
 * itself.
 */
package com.valnonix.computer

import android.view.KeyEvent
import com.valnonix.moonlight.flutter.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The callback is static, so it outlives the activity and is cleared after each test.
   */
  @After fun clearCallback() {
    MainActivity.onAppTaskRemovedCallback = null
  }

  @Test fun keysNoGamepadTakesGetTheActivitysOwnHandling() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    assertTrue(activity.isFinishing)
  }

  @Test fun flutterAppKeepsAliveAndHearsTheTaskRemoved() {
    val channel = "com.valnonix.computer/keep_alive"
    val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.binaryMessenger
    val dartCalls = mutableListOf<String>()
    messenger.setDartMethodCallHandler(channel) { call, _ -> dartCalls += call.method }
    val dart = DartSide(messenger) {}
    assertNull(dart.call(channel, "start", null))
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    assertEquals(StreamingKeepAliveService.ACTION_START, started.action)
    // Robolectric only records the start, so the service is built and given its command by hand
    // with the recorded intent.
    val service = Robolectric.buildService(StreamingKeepAliveService::class.java, started).create().startCommand(0, 1).get()
    assertEquals("streaming_keep_alive", shadowOf(service).lastForegroundNotification.channelId)
    service.onTaskRemoved(null)
    // Exactly one Dart call, appTaskRemoved, came from the removal.
    assertEquals(listOf("appTaskRemoved"), dartCalls)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
