package cn.jiguang.commons.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks against ContextHolder's context; without a context nothing is granted.
 */
final class PermissionUtils {

  private PermissionUtils() {
  }

  /**
   * True when fine or coarse location is granted.
   */
  static boolean checkLocationPermission() {
    return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
             || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  static boolean hasPermission(String permission) {
    Context ctx = ContextHolder.getContext();
    return ctx != null && ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
