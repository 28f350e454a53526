/*
 * Keeps a sliding window of recent frame intervals in nanoseconds and summarises their jitter. The
 * summary is the mean and maximum absolute deviation from the median interval. Every method
 * synchronizes on the instance, so one thread can record intervals while another takes snapshots
 * or clears the window.
 */
package com.valnonix.moonlight.engine;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class AndroidFrameJitterWindow {
   private final int maxSamples;
   @NotNull
   private final ArrayDeque<Long> intervalSamples;

   public AndroidFrameJitterWindow() {
      this(AndroidEnginePlatformBindingsKt.FRAME_JITTER_WINDOW_SAMPLES);
   }

   /**
    * maxSamples must be positive; the no-argument constructor uses FRAME_JITTER_WINDOW_SAMPLES
    * (240).
    */
   public AndroidFrameJitterWindow(int maxSamples) {
      this.maxSamples = maxSamples;
      this.intervalSamples = new ArrayDeque<>();
      if (!(this.maxSamples > 0)) {
         throw new IllegalArgumentException("maxSamples must be positive");
      }
   }

   public final synchronized void clear() {
      this.intervalSamples.clear();
   }

   public final synchronized void recordInterval(long intervalNanos) {
      // Zero and negative intervals are dropped. Once the window is full, the oldest sample is
      // evicted, so at most maxSamples remain.
      if (intervalNanos > 0L) {
         this.intervalSamples.addLast(intervalNanos);
         if (this.intervalSamples.size() > this.maxSamples) {
            this.intervalSamples.removeFirst();
         }

      }
   }

   @NotNull
   public final synchronized AndroidFrameJitterSnapshot snapshot() {
      if (this.intervalSamples.isEmpty()) {
         // An empty window reports a count of zero and zero deviations.
         return new AndroidFrameJitterSnapshot(0, 0L, 0L);
      } else {
         List<Long> sorted = CollectionsKt.sorted(this.intervalSamples);
         int midpoint = sorted.size() / 2;
         long median;
         if (sorted.size() % 2 == 0) {
            long lower = sorted.get(midpoint - 1);
            long upper = sorted.get(midpoint);
            // For an even count, the median is the midpoint of the two middle values. Computing
            // lower + (upper - lower) / 2 avoids overflowing the sum; 16 and 18 give 17.
            median = lower + (upper - lower) / 2L;
         } else {
            median = sorted.get(midpoint);
         }
         long totalDeviation = 0L;
         long maxDeviation = 0L;
         Iterator<Long> iterator = this.intervalSamples.iterator();

         while(iterator.hasNext()) {
            long interval = iterator.next();
            long absoluteDeviation = interval >= median ? interval - median : median - interval;
            totalDeviation += absoluteDeviation;
            maxDeviation = Math.max(maxDeviation, absoluteDeviation);
         }

         // The mean deviation uses integer division. For example, intervals 10, 12 and 20 have
         // median 12 and deviations 2, 0 and 8, so the total is 10, the mean 3 and the maximum 8.
         return new AndroidFrameJitterSnapshot(this.intervalSamples.size(), totalDeviation / this.intervalSamples.size(), maxDeviation);
      }
   }
}
