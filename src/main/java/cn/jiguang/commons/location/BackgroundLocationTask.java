package cn.jiguang.commons.location;

/**
 * The one extra background fetch run after a forced refresh gave nothing.
 */
final class BackgroundLocationTask implements Runnable {
  private final LocationHelper helper;

  BackgroundLocationTask(LocationHelper helper) {
    this.helper = helper;
  }

  @Override
  public void run() {
    LocationHelper.runBackgroundFetch(helper);
  }
}
