/*
 * Static constants and helper functions shared by the Android video and audio paths. The helpers
 * map a stream video format to codec names and bit depth, and pick the decode results handed back
 * to MoonBridge. They also tell hardware decoders from software ones, build frame-interval
 * samples, and shift Choreographer frame times by the display's app vsync offset. The class holds
 * no mutable state: each result depends only on the arguments and, for codec checks, the device
 * SDK level.
 */
package com.valnonix.moonlight.engine;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.valnonix.moonlight.sdk.VideoDecoder;
import com.limelight.nvstream.jni.MoonBridge;

import java.util.List;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AndroidEnginePlatformBindingsKt {
   static final int HDR_STATIC_INFO_BYTES = 25;
   static final int HDR_METADATA_STRUCT_BYTES = 24;
   static final int OUTPUT_BUFFER_QUEUE_LIMIT = 2;
   static final long INPUT_BUFFER_DEQUEUE_TIMEOUT_US = 10000L;
   static final long OUTPUT_BUFFER_DEQUEUE_TIMEOUT_US = 50000L;
   static final int MAX_PENDING_AUDIO_DURATION_MS = 40;
   /**
    * Read only by effectiveConnectionQuality: an RTT of 80 ms or more forces the quality to
    * "POOR".
    */
   private static final int POOR_CONNECTION_RTT_MS = 80;
   static final int FRAME_JITTER_WINDOW_SAMPLES = 240;
   static final long CHOREOGRAPHER_STOP_JOIN_TIMEOUT_MS = 1000L;
   @NotNull
   static final String VIDEO_RENDERER_TAG = "MoonlightVideoRenderer";
   @NotNull
   static final String AUDIO_RENDERER_TAG = "MoonlightAudioRenderer";

   public static final boolean shouldRenderBalancedFrame(boolean presentationNeeded) {
      return presentationNeeded;
   }

   @Nullable
   public static final Integer decodeResultWhileVideoOutputSuspended(boolean outputSuspended) {
      // While output is suspended, each frame is reported as decoded (DR_OK) without asking the
      // host for a new IDR frame. Null means output is running and no early result applies.
      return outputSuspended ? MoonBridge.DR_OK : null;
   }

   @NotNull
   public static final AndroidVideoFormatEvidence androidVideoFormatEvidence(int videoFormat) {
      AndroidVideoFormatEvidence evidence;
      // Any value not listed, including an unknown format, falls back to 8-bit H.264 evidence.
      switch (videoFormat) {
         case MoonBridge.VIDEO_FORMAT_H265 -> evidence = new AndroidVideoFormatEvidence("HEVC", "HEVC_MAIN8", 8);
         case MoonBridge.VIDEO_FORMAT_H265_MAIN10 -> evidence = new AndroidVideoFormatEvidence("HEVC", "HEVC_MAIN10", 10);
         case MoonBridge.VIDEO_FORMAT_AV1_MAIN8 -> evidence = new AndroidVideoFormatEvidence("AV1", "AV1_MAIN8", 8);
         case MoonBridge.VIDEO_FORMAT_AV1_MAIN10 -> evidence = new AndroidVideoFormatEvidence("AV1", "AV1_MAIN10", 10);
         default -> evidence = new AndroidVideoFormatEvidence("H264", "H264", 8);
      }

      return evidence;
   }

   @Nullable
   public static final AndroidFrameIntervalSample androidFrameIntervalSample(long previousFrameTimeNanos, long frameTimeNanos, int refreshRateHz) {
      // Returns null for the first frame (previous time 0), a clock that did not advance, or a
      // refresh rate of zero or below. For example, 1_000_000 then 17_666_667 gives a 16_666_667
      // ns interval. The refresh rate is only checked, never stored.
      return previousFrameTimeNanos > 0L && frameTimeNanos > previousFrameTimeNanos && refreshRateHz > 0
         ? new AndroidFrameIntervalSample(frameTimeNanos - previousFrameTimeNanos)
         : null;
   }

   public static final boolean isHardwareAcceleratedDecoder(@NotNull MediaCodecInfo codecInfo) {
      Intrinsics.checkNotNullParameter(codecInfo, "codecInfo");
      // On API 29 and later the platform flags decide: the codec must be hardware accelerated and
      // not software-only.
      if (Build.VERSION.SDK_INT >= 29) {
         return codecInfo.isHardwareAccelerated() && !codecInfo.isSoftwareOnly();
      } else {
         // Before API 29 there is no platform flag, so known software decoder names are excluded
         String name = codecInfo.getName();
         Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
         // Locale.ROOT keeps the lowercase conversion the same whatever the device locale, so the
         // prefix checks below match reliably.
         String lowerName = name.toLowerCase(Locale.ROOT);
         Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
         return !StringsKt.startsWith(lowerName, "omx.google.", false)
            && !StringsKt.startsWith(lowerName, "c2.android.", false)
            && !StringsKt.startsWith(lowerName, "c2.google.", false)
            && !StringsKt.startsWith(lowerName, "omx.ffmpeg.", false)
            && !Intrinsics.areEqual(lowerName, "avcdecoder");
      }
   }

   public static final int decodeResultAfterSuccessfulQueue(@NotNull AndroidInputBufferFetchResult fetchResult) {
      Intrinsics.checkNotNullParameter(fetchResult, "fetchResult");
      // Even after a successful queue, a fetch that reported RESTART_REQUIRED asks the host for an
      // IDR frame, so the next frame the decoder sees is a keyframe.
      return fetchResult == AndroidInputBufferFetchResult.RESTART_REQUIRED ? MoonBridge.DR_NEED_IDR : MoonBridge.DR_OK;
   }

   public static final int decodeResultForInputFailure(int frameType) {
      // Every input failure requests an IDR frame; frameType is not consulted.
      return MoonBridge.DR_NEED_IDR;
   }

   @NotNull
   public static final List<String> decoderFallbackNames(@NotNull List<String> orderedDecoderNames, @NotNull VideoDecoder videoDecoder) {
      Intrinsics.checkNotNullParameter(orderedDecoderNames, "orderedDecoderNames");
      Intrinsics.checkNotNullParameter(videoDecoder, "videoDecoder");
      // AUTO, HARDWARE and SOFTWARE all return the ordered list unchanged; the exception is
      // reached only for a value outside these three.
      if (videoDecoder != VideoDecoder.AUTO && videoDecoder != VideoDecoder.HARDWARE && videoDecoder != VideoDecoder.SOFTWARE) {
         throw new NoWhenBranchMatchedException();
      } else {
         return orderedDecoderNames;
      }
   }

   @NotNull
   public static final String effectiveConnectionQuality(@NotNull String reportedQuality, @Nullable Integer networkRttMs, @Nullable Integer rttVarianceMs) {
      Intrinsics.checkNotNullParameter(reportedQuality, "reportedQuality");
      // A missing RTT counts as 0, so it never downgrades quality by itself, and rttVarianceMs is
      // not used. For example, ("GOOD", 95, null) gives "POOR", while ("GOOD", null, 30) gives
      // "GOOD".
      int rttMs = networkRttMs != null ? networkRttMs : 0;
      return !Intrinsics.areEqual(reportedQuality, "POOR") && rttMs < POOR_CONNECTION_RTT_MS ? reportedQuality : "POOR";
   }

   public static final long adjustedChoreographerFrameTimeNanos(long frameTimeNanos, long appVsyncOffsetNanos) {
      // A negative offset is treated as 0, so frame times are never moved later. The result is
      // also clamped at 0: frame 1_000_000 with offset 2_000_000 gives 0.
      appVsyncOffsetNanos = RangesKt.coerceAtLeast(appVsyncOffsetNanos, 0L);
      return RangesKt.coerceAtLeast(frameTimeNanos - appVsyncOffsetNanos, 0L);
   }
}
