package cn.jiguang.commons.location;

/**
 * Posts the library's events by id (1502: a new location). Nothing in this build subscribes, so a
 * post is only logged.
 */
final class EventBus {

  private static final EventBus INSTANCE = new EventBus();

  private EventBus() {
  }

  static EventBus getInstance() {
    return INSTANCE;
  }

  void post(int id, Object data) {
    LogUtils.i("EventBus", "post:" + id);
  }
}
