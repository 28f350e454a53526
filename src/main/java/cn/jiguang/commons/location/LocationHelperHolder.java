package cn.jiguang.commons.location;

/**
 * Creates the LocationHelper singleton on first use.
 */
final class LocationHelperHolder {

  private LocationHelperHolder() {
  }

  private static final class Lazy {
    static final LocationHelper INSTANCE = new LocationHelper();
  }

  static LocationHelper getInstance() {
    return Lazy.INSTANCE;
  }
}
