/*
 * Runs the Surface video renderer against the jcodec-backed H.264 decoder from DeviceDecoders,
 * with the rendering shadow so frames released for display are reported as rendered. Each test
 * starts a 160x96, 30 fps H.264 renderer. Frames are encoded with jcodec, split into host buffers
 * and submitted one unit at a time. Results are read from the renderer's stats snapshot while the
 * main looper is idled. The tests cover plain decoding, a decoder restart on an HDR change, jitter
 * buffering under paused vsync, the output watchdog's restart rule and the output worker's stop
 * handshake.
 */
package com.valnonix.moonlight.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import com.limelight.nvstream.jni.MoonBridge;
import com.valnonix.moonlight.flutter.DartSide;
import com.valnonix.moonlight.sdk.FramePacing;
import com.valnonix.moonlight.sdk.JitterBufferStrategy;
import com.valnonix.moonlight.sdk.PerformanceStatsPayload;
import com.valnonix.moonlight.sdk.StreamState;
import com.valnonix.moonlight.sdk.VideoDecoder;
import com.valnonix.standin.StandInStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import kotlin.Unit;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDecoders.RenderingCodec.class)
public class AndroidSurfaceVideoRendererTest {
  private static final int WIDTH = 160;
  private static final int HEIGHT = 96;

  private final H264Encoder encoder = H264Encoder.createH264Encoder();
  private final Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
  private int frameNumber;
  private AndroidSurfaceVideoRenderer renderer;

  @Before
  public void startRenderer() {
    DeviceDecoders.declareH264Decoder();
    renderer = new AndroidSurfaceVideoRenderer(new Surface(new SurfaceTexture(0)), VideoDecoder.AUTO, FramePacing.MIN_LATENCY, WIDTH, HEIGHT, 30, 0L);
    // setup must answer 0 for H.264 at this size before the renderer is started.
    assertEquals(0, renderer.setup(MoonBridge.VIDEO_FORMAT_H264, WIDTH, HEIGHT, 30));
    renderer.start();
  }

  @After
  public void stopRenderer() {
    renderer.stop();
    renderer.cleanup();
  }

  @Test
  public void decodesAnH264StreamOntoTheSurface() {
    assertEquals(MoonBridge.DR_OK, submitFrame(true));
    for (int i = 0; i < 9; i++) {
      assertEquals(MoonBridge.DR_OK, submitFrame(false));
    }
    // One IDR and nine P frames give ten rendered frames. A zero vsync step runs only what is
    // already due on the main looper, including the rendered-frame reports.
    PerformanceStatsPayload stats = awaitStats(Duration.ZERO, s -> s.getRenderedFrames() >= 10);
    assertEquals(10, stats.getSubmittedFrames()); // the parameter sets' own buffer is no frame
    assertEquals(DeviceDecoders.H264_DECODER, stats.getVideoDecoderName());
    assertEquals(Boolean.TRUE, stats.getVideoDecoderHardwareAccelerated());
  }

  @Test
  public void anHdrChangeRestartsTheDecoderAtTheNextIdr() {
    submitFrame(true);
    awaitStats(Duration.ZERO, s -> s.getRenderedFrames() >= 1);
    // Turning HDR on makes the renderer refuse the next P frame with DR_NEED_IDR; an IDR is
    // accepted again.
    renderer.setHdrMode(true, new byte[24]);
    assertEquals(MoonBridge.DR_NEED_IDR, submitFrame(false));
    assertEquals(MoonBridge.DR_OK, submitFrame(true));
    assertEquals(MoonBridge.DR_OK, submitFrame(false));
    // Three rendered frames are awaited: the first IDR, the IDR after the change and the P frame
    // after it.
    PerformanceStatsPayload stats = awaitStats(Duration.ZERO, s -> s.getRenderedFrames() >= 3);
    assertEquals(Boolean.TRUE, stats.getVideoHdrActive());
  }

  @Test
  public void anExpandedJitterBufferHoldsFramesForVsync() {
    ShadowChoreographer.setPaused(true); // vsync only as the clock advances
    renderer.setJitterBufferStrategy(JitterBufferStrategy.EXPAND);
    renderer.setDropStaleFramesEnabled(true);
    submitFrame(true);
    // One IDR and seven P frames make eight decoded frames waiting for a vsync.
    for (int i = 0; i < 7; i++) {
      submitFrame(false);
    }
    // Before a vsync, the queue keeps the newest four decoded frames and drops the older ones.
    PerformanceStatsPayload stats = awaitStats(Duration.ZERO, s -> s.getVideoStaleDroppedFrames() >= 4);
    assertEquals(0, stats.getRenderedFrames());
    // Each poll now advances the clock 17 ms so vsyncs fire, and the wait ends once the four held
    // frames have been rendered.
    awaitStats(Duration.ofMillis(17), s -> s.getRenderedFrames() == 4);
  }

  @Test
  public void watchdogRestartsOnlyWhileInputContinuesWithoutOutput() {
    AndroidDecoderOutputWatchdog watchdog = new AndroidDecoderOutputWatchdog();
    // Inputs arrive at 1000 and 3500 ms with no output. At 3999 ms the oldest unanswered input is
    // 2999 ms old. At 4000 ms it is 3000 ms old and the last input only 500 ms ago, so a restart
    // is due.
    watchdog.recordInput(1_000L);
    watchdog.recordInput(3_500L);
    assertFalse(watchdog.shouldRestart(3_999L));
    assertTrue(watchdog.shouldRestart(4_000L));
    assertFalse(watchdog.shouldRestart(6_500L)); // input stopped 3000 ms ago
    // An output clears the pending state; 9000 ms is only 2000 ms after the new input at 7000, so
    // no restart.
    watchdog.recordOutput();
    watchdog.recordInput(7_000L);
    assertFalse(watchdog.shouldRestart(9_000L));
  }

  @Test
  public void outputWorkerRunsAnActionQueuedWhileItsThreadIsExiting() throws Exception {
    CountDownLatch drainRunning = new CountDownLatch(1);
    CountDownLatch drainReleased = new CountDownLatch(1);
    CountDownLatch firstActionRunning = new CountDownLatch(1);
    CountDownLatch firstActionReleased = new CountDownLatch(1);
    AtomicBoolean secondActionRan = new AtomicBoolean();
    // A codec call that outlives the stop timeout.
    AndroidCodecOutputWorker worker = new AndroidCodecOutputWorker("output", 0L, 50L, timeoutUs -> {
      drainRunning.countDown();
      awaitUninterruptibly(drainReleased);
      return Unit.INSTANCE;
    });
    worker.start();
    drainRunning.await();
    // The drain is still blocked, so the worker is not quiescent when stop is asked for and the
    // call returns false. The action stays queued for the thread to run once it leaves the drain.
    assertFalse(worker.stopAndRunWhenQuiescent(() -> {
      firstActionRunning.countDown();
      awaitUninterruptibly(firstActionReleased);
      return Unit.INSTANCE;
    }));
    drainReleased.countDown();
    firstActionRunning.await();
    // The thread has taken its queued actions and is still running them.
    worker.stopAndRunWhenQuiescent(() -> {
      secondActionRan.set(true);
      return Unit.INSTANCE;
    });
    firstActionReleased.countDown();
    DartSide.await(secondActionRan::get, 2_000L);
  }

  /** Encodes the next frame with jcodec and submits its NAL units as the host sends them. */
  private int submitFrame(boolean idr) {
    frameNumber++;
    // The luma value changes with frameNumber, so consecutive frames encode different pictures.
    Arrays.fill(picture.getPlaneData(0), (byte) (frameNumber * 8));
    ByteBuffer buffer = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
    ByteBuffer encoded = idr ? encoder.encodeIDRFrame(picture, buffer) : encoder.encodePFrame(picture, buffer);
    int result = MoonBridge.DR_OK;
    // For an IDR the parameter sets come as their own buffers before the picture; all units share
    // frameNumber and the current time.
    for (StandInStream.Buffer unit : StandInStream.hostBuffers(encoded, idr)) {
      long now = System.currentTimeMillis();
      result = renderer.submitDecodeUnit(unit.data(), unit.data().length, unit.bufferType(), frameNumber,
          unit.frameType(), (char) 0, now, now);
      // The first non-OK result, such as DR_NEED_IDR, ends the frame and is returned without
      // submitting the later units.
      if (result != MoonBridge.DR_OK) {
        return result;
      }
    }
    return result;
  }

  private static void awaitUninterruptibly(CountDownLatch latch) {
    // Loops until the latch opens, so the blocked drain and action finish only when the test
    // releases them, even if interrupted.
    while (latch.getCount() > 0) {
      try {
        latch.await();
      } catch (InterruptedException ignored) {
        // the worker's stop interrupts its thread
      }
    }
  }

  /** Polls the stats, idling the main looper and advancing the clock by vsyncStep each time. */
  private PerformanceStatsPayload awaitStats(Duration vsyncStep, Predicate<PerformanceStatsPayload> condition) {
    AtomicReference<PerformanceStatsPayload> stats = new AtomicReference<>();
    DartSide.await(() -> {
      // Each poll first idles the main looper for vsyncStep, delivering rendered-frame reports
      // and, with a nonzero step, vsyncs.
      shadowOf(Looper.getMainLooper()).idleFor(vsyncStep);
      stats.set(renderer.snapshot(StreamState.STREAMING, "GOOD"));
      return condition.test(stats.get());
    }, 5_000L);
    // Returns the last snapshot taken, which met the condition if the wait succeeded.
    return stats.get();
  }
}
