package cn.jiguang.commons.location;

/**
 * The kind of task handed to ThreadPoolManager.
 */
enum TaskType {
  LIGHT_TASK
}
