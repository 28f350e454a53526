package cn.jiguang.commons.location;

/**
 * Calls an SDK API by its id. This build holds no such API, so every call throws; callers treat
 * a failed call as their default.
 */
final class ApiCaller {

  private static final ApiCaller INSTANCE = new ApiCaller();

  private ApiCaller() {
  }

  static ApiCaller getInstance() {
    return INSTANCE;
  }

  Object call(int id, Object... args) {
    throw new UnsupportedOperationException("api " + id + " unavailable");
  }
}
