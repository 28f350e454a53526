package cn.jiguang.commons.location;

import android.content.Context;

/**
 * Holds the context the library works with; the host app sets it before first use.
 */
public final class ContextHolder {

  private static volatile Context context;

  private ContextHolder() {
  }

  /**
   * Null until setContext() was called.
   */
  public static Context getContext() {
    return context;
  }

  public static void setContext(Context ctx) {
    context = ctx;
  }
}
