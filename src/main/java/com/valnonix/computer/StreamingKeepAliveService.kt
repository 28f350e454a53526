/*
 * Runs a foreground service whose ongoing low-priority notification keeps the process alive while
 * in the background. The companion start() sends ACTION_START through startForegroundService on O
 * and later, and onStartCommand then posts the notification via startAsForeground, which creates
 * the channel first. stop() sends ACTION_STOP through startService, which removes the notification
 * and stops the service; removing the app task does the same after invoking the MainActivity
 * callback. Every path returns START_NOT_STICKY, so the system does not recreate the service after
 * killing it.
 */
package com.valnonix.computer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Foreground keep-alive so the app process stays schedulable while in background.
 */
class StreamingKeepAliveService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopForegroundCompat()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Any other action, including a null intent, falls through to startAsForeground.
    if (intent?.action == ACTION_STOP) {
      stopForegroundCompat()
      stopSelf()
      return START_NOT_STICKY
    }
    // A service started with startForegroundService must call startForeground promptly, so each
    // start command posts the notification again under the same id.
    startAsForeground()
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // The app task was removed — notify the activity and stop keep-alive.
    Log.i(TAG, "onTaskRemoved: stop keep-alive with app task")
    // The callback is optional; when it is null the invoke is skipped.
    MainActivity.onAppTaskRemovedCallback?.invoke()
    stopForegroundCompat()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  private fun ensureChannel() {
    // Notification channels exist only from Android O, so earlier versions return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is kept as is, so repeated starts do not recreate it.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "云机器连接保活",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "云机器连接进行中时常驻, 防止应用被系统清理导致连接中断"
      setShowBadge(false)
    }
    nm.createNotificationChannel(channel)
  }

  private fun startAsForeground() {
    ensureChannel()
    // Uses the application's own icon resource as the small icon.
    val icon = applicationContext.applicationInfo.icon
    val appName = applicationContext.packageManager
      .getApplicationLabel(applicationContext.applicationInfo).toString()
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(appName)
      .setContentText("云机器连接保持中, 请勿手动清理本应用")
      .setSmallIcon(icon)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
    val notification: Notification = builder.build()
    try {
      // On Android 14 and later the three-argument form declares the special-use foreground
      // service type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (error: Exception) {
      Log.e(TAG, "startForeground failed", error)
      stopSelf()
    }
  }

  private fun stopForegroundCompat() {
    // STOP_FOREGROUND_REMOVE also dismisses the notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  companion object {
    private const val TAG = "StreamingKeepAlive"
    private const val CHANNEL_ID = "streaming_keep_alive"
    private const val NOTIFICATION_ID = 10086
    const val ACTION_START = "com.valnonix.computer.keepalive.START"
    const val ACTION_STOP = "com.valnonix.computer.keepalive.STOP"

    fun start(context: Context) {
      val intent = Intent(context, StreamingKeepAliveService::class.java).setAction(ACTION_START)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      val intent = Intent(context, StreamingKeepAliveService::class.java).setAction(ACTION_STOP)
      // onStartCommand checks ACTION_STOP before startAsForeground, so this delivery never posts
      // the notification.
      context.startService(intent)
    }
  }
}
