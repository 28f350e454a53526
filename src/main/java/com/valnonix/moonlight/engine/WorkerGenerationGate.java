/*
 * Uses a generation counter so that superseded workers can detect it. begin and cancelCurrent both
 * bump the number, and runIfCurrent runs a block only while the caller's generation still matches.
 * All three hold the same lock, so no bump can interleave with a running block.
 */
package com.valnonix.moonlight.engine;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class WorkerGenerationGate {
  private final AtomicLong generation = new AtomicLong(0L);
  private final Object transitionLock = new Object();

  public final long begin() {
    synchronized (transitionLock) {
      return generation.incrementAndGet();
    }
  }

  public final long cancelCurrent() {
    synchronized (transitionLock) {
      return generation.incrementAndGet();
    }
  }

  public final boolean isCurrent(long workerGeneration) {
    // Reads without the lock, so the answer can already be stale by the time the caller acts on
    // it.
    return generation.get() == workerGeneration;
  }
  public final boolean runIfCurrent(
    long workerGeneration,
    @NotNull Function0<Unit> block
  ) {
    synchronized (transitionLock) {
      if (!isCurrent(workerGeneration)) {
        return false;
      }
      block.invoke();
      return true;
    }
  }
}
