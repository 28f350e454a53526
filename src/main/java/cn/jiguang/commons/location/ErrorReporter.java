package cn.jiguang.commons.location;

/**
 * Reports the library's status codes (3000 cache hit, 3001 miss, 3018 no permission, 3019 no
 * LocationManager, 3024 location service off) to the log.
 */
final class ErrorReporter {

  private static final ErrorReporter INSTANCE = new ErrorReporter();

  private ErrorReporter() {
  }

  static ErrorReporter getInstance() {
    return INSTANCE;
  }

  void report(int code) {
    LogUtils.i("ErrorReporter", "report:" + code);
  }
}
