/*
 * Rewrites H.264 sequence parameter sets in the incoming stream according to device flags.
 * patchSps parses the SPS NAL unit at the head of a decode unit with jcodec. It adjusts the level,
 * reference frame count, VUI bitstream restrictions and profile flags, then re-serializes the SPS
 * behind the original start code and NAL header. With the baseline hack active, the SPS goes out
 * as Baseline and is saved; consumeReplaySps later returns it once as High profile. That only
 * works after patchSps has saved an SPS.
 */
package com.valnonix.moonlight.engine;

import org.jcodec.codecs.h264.H264Utils;

import android.os.Build;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AndroidH264CodecConfigHelper {
   private final int videoWidth;
   private final int videoHeight;
   private final int refreshRate;
   private final boolean refFrameInvalidationActive;
   private final boolean needsSpsBitstreamFixup;
   private final boolean constrainedHighProfile;
   private final boolean isExynos4Device;
   private boolean needsBaselineSpsHack;
   @Nullable
   private SeqParameterSet savedSps;

   public AndroidH264CodecConfigHelper(int videoWidth, int videoHeight, int refreshRate, boolean refFrameInvalidationActive, boolean needsSpsBitstreamFixup, boolean needsBaselineSpsHack, boolean constrainedHighProfile, boolean isExynos4Device) {
      this.videoWidth = videoWidth;
      this.videoHeight = videoHeight;
      this.refreshRate = refreshRate;
      this.refFrameInvalidationActive = refFrameInvalidationActive;
      this.needsSpsBitstreamFixup = needsSpsBitstreamFixup;
      this.needsBaselineSpsHack = needsBaselineSpsHack;
      this.constrainedHighProfile = constrainedHighProfile;
      this.isExynos4Device = isExynos4Device;
   }

   @NotNull
   public final byte[] patchSps(@NotNull byte[] decodeUnitData, int readOffset) {
      Intrinsics.checkNotNullParameter(decodeUnitData, "decodeUnitData");
      int startSeqLen = this.annexBStartSequenceLength(decodeUnitData, readOffset);
      ByteBuffer bb = ByteBuffer.wrap(decodeUnitData, 0, readOffset);
      // Start code plus the one-byte NAL header precede the SPS payload
      int prefixLength = startSeqLen + 1;
      ((Buffer) bb).position(RangesKt.coerceAtMost(prefixLength, readOffset));
      SeqParameterSet sps = H264Utils.readSPS(bb);
      if (!this.refFrameInvalidationActive) {
         Intrinsics.checkNotNull(sps);
         this.patchLevelIdc(sps);
         // Without reference frame invalidation, the SPS is re-declared with one reference frame
         // and a level chosen from the stream resolution and refresh rate.
         sps.numRefFrames = 1;
      }

      this.patchBitstreamRestrictions(sps);
      if (this.needsBaselineSpsHack) {
         // 66 is the Baseline profile_idc. Saving the patched SPS lets consumeReplaySps resend it
         // as High (100).
         sps.profileIdc = 66;
         this.savedSps = sps;
      }

      this.patchProfileFlags(sps);
      // readOffset serves as the size estimate for the serialized SPS.
      ByteBuffer naluBuffer = H264Utils.writeSPS(sps, readOffset);
      int naluLength = naluBuffer.remaining();
      // The output is the original start code and NAL header copied byte for byte, followed by the
      // rewritten payload. A 4-byte start code plus 1 header byte gives prefixLength 5.
      byte[] naluData = new byte[prefixLength + naluLength];
      System.arraycopy(decodeUnitData, 0, naluData, 0, prefixLength);
      naluBuffer.get(naluData, prefixLength, naluLength);
      return naluData;
   }

   @Nullable
   public final byte[] consumeReplaySps() {
      SeqParameterSet sps = this.savedSps;
      if (sps == null) {
         return null;
      } else {
         // Replay happens only once: the hack is switched off and savedSps is cleared. Later
         // patchSps calls on this instance no longer save an SPS, so further calls here return
         // null.
         this.needsBaselineSpsHack = false;
         sps.profileIdc = 100;
         this.patchProfileFlags(sps);
         ByteBuffer naluBuffer = H264Utils.writeSPS(sps, 128);
         int naluLen = naluBuffer.remaining();
         // Four-byte Annex B start code followed by the SPS NAL header
         byte[] naluOut = new byte[naluLen + 5];
         naluOut[0] = 0;
         naluOut[1] = 0;
         naluOut[2] = 0;
         naluOut[3] = 1;
         // 103 is 0x67: nal_ref_idc 3 with NAL unit type 7 (SPS).
         naluOut[4] = 103;
         naluBuffer.get(naluOut, 5, naluLen);
         this.savedSps = null;
         return naluOut;
      }
   }

   private final int annexBStartSequenceLength(byte[] data, int length) {
      // A 00 00 01 prefix means a three-byte start code. Anything else is taken to be the
      // four-byte form without being checked.
      return length >= 3 && data[0] == 0 && data[1] == 0 && data[2] == 1 ? 3 : 4;
   }

   private final void patchBitstreamRestrictions(SeqParameterSet sps) {
      // If no fixup is needed, the device is not Exynos 4, and the API level is below 26,
      // bitstream restrictions are removed entirely. Otherwise they are created if absent and tied
      // to the reference frame count.
      if (!this.needsSpsBitstreamFixup && !this.isExynos4Device && Build.VERSION.SDK_INT < 26) {
         VUIParameters vui = sps.vuiParams;
         if (vui != null) {
            vui.bitstreamRestriction = null;
         }
      } else {
         if (sps.vuiParams == null) {
            sps.vuiParams = new VUIParameters();
         }

         if (sps.vuiParams.bitstreamRestriction == null) {
            VUIParameters.BitstreamRestriction br = new VUIParameters.BitstreamRestriction();
            br.motionVectorsOverPicBoundariesFlag = true;
            br.maxBytesPerPicDenom = 2;
            br.maxBitsPerMbDenom = 1;
            br.log2MaxMvLengthHorizontal = 16;
            br.log2MaxMvLengthVertical = 16;
            br.numReorderFrames = 0;
            sps.vuiParams.bitstreamRestriction = br;
         }

         // max_dec_frame_buffering equal to num_ref_frames caps how many frames the decoder
         // buffers. Because numRefFrames was already set to 1 above when invalidation is off, this
         // yields 1 in that case.
         sps.vuiParams.bitstreamRestriction.maxDecFrameBuffering = sps.numRefFrames;
         if (Build.VERSION.SDK_INT < 26) {
            sps.vuiParams.bitstreamRestriction.maxBytesPerPicDenom = 2;
            sps.vuiParams.bitstreamRestriction.maxBitsPerMbDenom = 1;
         }

      }
   }

   private final void patchLevelIdc(SeqParameterSet sps) {
      // Levels 31, 32 and 42 are H.264 levels 3.1, 3.2 and 4.2. Anything above 1080p or above 60
      // Hz keeps the stream's own level; for example, 1280x720 at 120 Hz is left unchanged.
      if (this.videoWidth <= 720 && this.videoHeight <= 480 && this.refreshRate <= 60) {
         sps.levelIdc = 31;
      } else if (this.videoWidth <= 1280 && this.videoHeight <= 720 && this.refreshRate <= 60) {
         sps.levelIdc = 32;
      } else if (this.videoWidth <= 1920 && this.videoHeight <= 1080 && this.refreshRate <= 60) {
         sps.levelIdc = 42;
      }

   }

   private final void patchProfileFlags(SeqParameterSet sps) {
      // Constraint set 4 and 5 flags are set only for a High profile SPS when
      // constrainedHighProfile is on. Every other case, including the Baseline hack, clears both.
      if (sps.profileIdc == 100 && this.constrainedHighProfile) {
         sps.constraintSet4Flag = true;
         sps.constraintSet5Flag = true;
      } else {
         sps.constraintSet4Flag = false;
         sps.constraintSet5Flag = false;
      }

   }
}
