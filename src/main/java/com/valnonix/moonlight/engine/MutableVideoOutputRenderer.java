/*
 * Lets a renderer stop drawing to its current target or switch to a new one while it keeps
 * running. Both operations report success as a boolean.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.VideoOutputTarget;

import org.jetbrains.annotations.NotNull;

public interface MutableVideoOutputRenderer {
  /**
   * Suspends rendering to the current output target.
   */
  boolean suspendVideoOutput();

  /**
   * Switches rendering to the given output target.
   */
  boolean updateVideoOutputTarget(@NotNull VideoOutputTarget target);
}
