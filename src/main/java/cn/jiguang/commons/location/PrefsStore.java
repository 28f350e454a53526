package cn.jiguang.commons.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences file, opened from ContextHolder's context on each access.
 */
public final class PrefsStore {

  private static final String PREFS_NAME = "cn.jiguang.commons.location";

  private static final PrefsStore INSTANCE = new PrefsStore();

  private PrefsStore() {
  }

  public static PrefsStore getInstance() {
    return INSTANCE;
  }

  private SharedPreferences prefs() {
    Context ctx = ContextHolder.getContext();
    if (ctx == null) {
      throw new IllegalStateException("no context");
    }
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public String getString(String key, String def) {
    return prefs().getString(key, def);
  }

  public void putString(String key, String value) {
    prefs().edit().putString(key, value).apply();
  }

  public void remove(String key) {
    prefs().edit().remove(key).apply();
  }
}
