/*
 * Ties one location request to a waiting thread. Each callback from the location manager ends by
 * counting down the shared latch through the helper, so the thread blocked in the helper's await
 * wakes on a fix, on a disabled provider or on an out-of-service status. A received location is
 * converted and stored in the helper's cache before the latch is released, so the waiter can read
 * it afterwards.
 */
package cn.jiguang.commons.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

final class LatchLocationListener implements LocationListener {
  final LocationHelper helper;
  final CountDownLatch latch;

  public LatchLocationListener(LocationHelper helper, CountDownLatch latch) {
    this.helper = helper;
    this.latch = latch;
  }

  @Override
  public final void onLocationChanged(Location location) {
    try {
      LocationInfo info = LocationHelper.convertLocation(helper, location);
      if (info != null) {
        LocationHelper.applyLocation(helper, info);
        LogUtils.i("LocationUtils", "loc:callback:ok:null");
      }
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:callback:err:" + e.getMessage());
    } finally {
      // Released in finally so the waiter wakes even if conversion or caching throws; the waiter
      // then checks the cache's fetch time to tell a real fix from a failed one.
      LocationHelper.releaseLatch(helper, latch);
    }
  }

  @Override
  public final void onProviderEnabled(String provider) {
  }

  @Override
  public final void onProviderDisabled(String provider) {
    LogUtils.e("LocationUtils", "loc:provider_disabled:" + provider);
    LocationHelper.releaseLatch(helper, latch);
  }

  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras) {
    // Only OUT_OF_SERVICE ends the wait early; other status changes leave the request running
    // until its timeout.
    if (status == LocationProvider.OUT_OF_SERVICE) {
      LogUtils.e("LocationUtils", "loc:provider_out:" + provider);
      LocationHelper.releaseLatch(helper, latch);
    }
  }
}
