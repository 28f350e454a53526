package cn.jiguang.commons.location;

/**
 * Receives a location result, which may be null.
 */
public interface LocationCallback {
  void onLocation(LocationInfo info);
}
