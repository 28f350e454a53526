/*
 * Holds Wi-Fi locks while a stream is starting, recovering or streaming, and releases them when
 * the stream is idle, stopping, ended or failed. onStreamStateChanged maps each state to
 * acquireLocks or releaseLocks, and release drops both locks directly. Each lock is created on its
 * first acquire and reused afterwards; it is set as not reference-counted, so one release frees
 * it. The low latency lock is used only from Android Q onward.
 */
package com.valnonix.moonlight.flutter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.valnonix.moonlight.sdk.StreamState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AndroidWifiLatencyLockManager {
  private static final String TAG = "MoonlightWifiLock";

  private final Context appContext;
  @Nullable private final WifiManager wifiManager;
  @Nullable private WifiManager.WifiLock highPerfWifiLock;
  @Nullable private WifiManager.WifiLock lowLatencyWifiLock;

  public AndroidWifiLatencyLockManager(@NotNull Context context) {
    this.appContext = context.getApplicationContext();
    Object systemService = appContext.getSystemService(Context.WIFI_SERVICE);
    // Null when the lookup yields no WifiManager; acquireLocks then does nothing.
    this.wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
  }

  private void acquireLocks() {
    if (wifiManager == null) {
      return;
    }
    try {
      WifiManager.WifiLock highPerf = highPerfWifiLock;
      // Skips locks that are already held, so a repeated event such as RECOVERING followed by
      // STREAMING does not acquire again.
      if (highPerf == null || !highPerf.isHeld()) {
        if (highPerf == null) {
          highPerf = wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            "Moonlight High Perf Lock"
          );
          highPerf.setReferenceCounted(false);
          highPerfWifiLock = highPerf;
        }
        highPerf.acquire();
        Log.i(TAG, "Acquired high performance Wi-Fi lock");
      }

      // WIFI_MODE_FULL_LOW_LATENCY exists only from API 29.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        WifiManager.WifiLock lowLatency = lowLatencyWifiLock;
        if (lowLatency == null || !lowLatency.isHeld()) {
          if (lowLatency == null) {
            lowLatency = wifiManager.createWifiLock(
              WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
              "Moonlight Low Latency Lock"
            );
            lowLatency.setReferenceCounted(false);
            lowLatencyWifiLock = lowLatency;
          }
          lowLatency.acquire();
          Log.i(TAG, "Acquired low latency Wi-Fi lock");
        }
      }
    } catch (SecurityException exception) {
      Log.w(TAG, "Failed to acquire Wi-Fi latency lock", exception);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unexpected Wi-Fi lock failure", exception);
    }
  }

  private void releaseLock(WifiManager.WifiLock lock, String name) {
    if (lock == null || !lock.isHeld()) {
      return;
    }
    try {
      lock.release();
      Log.i(TAG, "Released " + name + " Wi-Fi lock");
    } catch (RuntimeException exception) {
      Log.w(TAG, "Failed to release Wi-Fi latency lock", exception);
    }
  }

  private void releaseLocks() {
    // Releases in the reverse order of acquisition.
    releaseLock(lowLatencyWifiLock, "low latency");
    releaseLock(highPerfWifiLock, "high performance");
  }

  public final void onStreamStateChanged(@NotNull StreamState state) {
    switch (state) {
      case IDLE:
      case STOPPING:
      case ENDED:
      case FAILED:
        releaseLocks();
        break;
      case STARTING_SESSION:
      case RECOVERING:
      case STREAMING:
        acquireLocks();
        break;
      // Any other state leaves the locks as they are.
      default:
        break;
    }
  }

  public final void release() {
    releaseLocks();
  }
}
