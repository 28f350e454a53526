/*
 * Checks the keep-alive service through the intents it sends itself. start and stop each post a
 * start intent to the application; the tests pull that intent from the shadow application and hand
 * it to a Robolectric service controller. A start command must put the service in the foreground
 * with exactly one posted notification. A second command carrying the stop intent must take it out
 * of the foreground, stop it and leave no notification.
 */
package com.valnonix.computer

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingKeepAliveServiceTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  /**
   * start is called only for the intent it queues. The service is then created and given that
   * intent as start id 1, and tests that send further commands reuse the returned controller.
   */
  private fun started() = Robolectric.buildService(
    StreamingKeepAliveService::class.java,
    StreamingKeepAliveService.start(app).let { shadowOf(app).nextStartedService },
  ).create().startCommand(0, 1)

  @Test fun startPutsServiceInForegroundWithNotification() {
    val service = shadowOf(started().get())
    val notification = service.lastForegroundNotification
    assertEquals("streaming_keep_alive", notification.channelId)
    assertEquals(R.mipmap.launcher_icon, notification.smallIcon.resId)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(1, shadowOf(nm).allNotifications.size)
  }

  @Test fun stopActionLeavesForegroundAndStops() {
    val controller = started()
    StreamingKeepAliveService.stop(app)
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    val service = shadowOf(controller.get())
    assertTrue(service.isForegroundStopped)
    assertTrue(service.isStoppedBySelf)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(0, shadowOf(nm).allNotifications.size)
  }
}
