package cn.jiguang.commons.location;

import android.util.Log;

/**
 * The library's logging, on android.util.Log.
 */
final class LogUtils {

  private LogUtils() {
  }

  static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
