package cn.jiguang.commons.location;

/**
 * A background fetch started by a request.
 */
final class FetchLocationTask implements Runnable {
  private final LocationHelper helper;

  FetchLocationTask(LocationHelper helper) {
    this.helper = helper;
  }

  @Override
  public void run() {
    LocationHelper.runBackgroundFetch(helper);
  }
}
