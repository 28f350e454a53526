package cn.jiguang.commons.location;

import android.location.Location;

/**
 * A provider lookup and the time it was made; the location may be null.
 */
final class CachedLocation {
  final Location location;
  final long timestamp;

  CachedLocation(Location location, long timestamp) {
    this.location = location;
    this.timestamp = timestamp;
  }
}
