package cn.jiguang.commons.location;

/**
 * A waiting callback; useCache means it gets the cached or stored location when a fetch gives
 * nothing.
 */
final class PendingCallback {
  final LocationCallback callback;
  final boolean useCache;

  PendingCallback(LocationCallback callback, boolean useCache) {
    this.callback = callback;
    this.useCache = useCache;
  }
}
