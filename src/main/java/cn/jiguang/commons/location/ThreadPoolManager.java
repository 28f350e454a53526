package cn.jiguang.commons.location;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background tasks on a shared pool.
 */
final class ThreadPoolManager {

  private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

  private final ExecutorService executor = Executors.newCachedThreadPool();

  private ThreadPoolManager() {
  }

  static ThreadPoolManager getInstance() {
    return INSTANCE;
  }

  /**
   * False when the pool refuses the task.
   */
  boolean submit(Runnable task, TaskType type) {
    try {
      executor.execute(task);
      return true;
    } catch (Throwable t) {
      LogUtils.e("ThreadPoolManager", "submit:" + type + ":" + t.getMessage());
      return false;
    }
  }
}
