/*
 * Builds the decoder-format hints that ask an Android MediaCodec decoder for low-latency output.
 * applyLowLatencyOptions is the entry point. It tries tiers in a fixed order: the platform
 * low-latency key, the vdec hint, the operating rate or priority, and then one vendor key chosen
 * by a lower-cased name prefix. Each tier runs only while deviceDecoderLowLatencyMode is below
 * that tier's limit, so a higher mode turns off more hints. The helpers are stateless apart from
 * the constant prefix lists, and the class is reached through INSTANCE.
 */
package com.valnonix.moonlight.engine;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

/**
 * Enables the low-latency hints that are expressible through Android MediaCodec decoder formats:
 * - Android R low-latency decoder feature
 * - vdec low-latency hint
 * - operating rate / realtime priority
 * - Qualcomm, Kirin, Exynos and Amlogic vendor low-latency extensions
 */
@SuppressWarnings("WeakerAccess")
public final class AndroidMediaCodecLowLatencyHelper {

  public static final AndroidMediaCodecLowLatencyHelper INSTANCE = new AndroidMediaCodecLowLatencyHelper();

  private AndroidMediaCodecLowLatencyHelper() {
  }

  private static final List<String> qualcommDecoderPrefixes = CollectionsKt.listOf(new String[]{"omx.qcom", "c2.qti"});
  private static final List<String> kirinDecoderPrefixes = CollectionsKt.listOf(new String[]{"omx.hisi", "c2.hisi"});
  private static final List<String> exynosDecoderPrefixes = CollectionsKt.listOf(new String[]{"omx.exynos", "c2.exynos"});
  private static final List<String> amlogicDecoderPrefixes = CollectionsKt.listOf(new String[]{"omx.amlogic", "c2.amlogic"});

  /**
   * Returns true when at least one hint was written into mediaFormat, and false when none was.
   * With mode 4 and a "c2.hisi" decoder, tiers 0 to 2 are skipped and the vendor branch needs a
   * mode below 4, so the method falls through and returns false. With mode 2 and
   * "c2.qti.avc.decoder" on R, it sets the operating rate, picture order and low-latency keys and
   * returns true.
   */
  public boolean applyLowLatencyOptions(MediaFormat mediaFormat, MediaCodecInfo decoderInfo, int deviceDecoderLowLatencyMode) {
    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
    if (mime == null) {
      return false;
    }

    boolean suggestProcessingLowLatency = false;
    // Lower-cased with Locale.US so the prefix checks ignore case and do not change with the
    // device locale.
    String decoderName = decoderInfo.getName().toLowerCase(Locale.US);

    // KEY_LOW_LATENCY is set before the support check, so it stays in the format even on decoders
    // without the feature. When the feature is supported, the method returns at once and skips
    // every later tier.
    if (deviceDecoderLowLatencyMode < 1) {
      // Still prefer the real low-latency contract when the decoder advertises it.
      mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
      if (decoderSupportsAndroidRLowLatency(decoderInfo, mime)) {
        return true;
      }
      suggestProcessingLowLatency = true;
    }

    if (deviceDecoderLowLatencyMode < 2 && shouldTryVdecLowLatency()) {
      mediaFormat.setInteger("vdec-lowlatency", 1);
      suggestProcessingLowLatency = true;
    }

    // With the operating rate set, KEY_PRIORITY is not set, and the reverse also holds. The
    // operating rate is Short.MAX_VALUE, which is 32767.
    if (deviceDecoderLowLatencyMode < 3) {
      // Run at the maximum operating rate where supported, otherwise request realtime priority.
      if (decoderSupportsMaxOperatingRate(decoderName)) {
        mediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
      } else {
        mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
      }
      suggestProcessingLowLatency = true;
    }

    // The vendor keys are only tried from Android O on. At most one vendor branch applies, because
    // the prefix lists do not overlap.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (isDecoderInList(qualcommDecoderPrefixes, decoderName)) {
        // Qualcomm vendor extensions for picture ordering and low-latency decoding.
        if (deviceDecoderLowLatencyMode < 4) {
          mediaFormat.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
          suggestProcessingLowLatency = true;
        }
        // For the qti prefixes, mode 3 gets both keys, mode 4 gets only this low-latency key, and
        // mode 5 or higher gets neither. In that last case the method returns whatever the earlier
        // tiers set.
        if (deviceDecoderLowLatencyMode < 5) {
          mediaFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
          return true;
        }
        return suggestProcessingLowLatency;
      } else if (isDecoderInList(kirinDecoderPrefixes, decoderName)) {
        if (deviceDecoderLowLatencyMode < 4) {
          // Kirin vendor low-latency video scene request.
          mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
          mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
          return true;
        }
      } else if (isDecoderInList(exynosDecoderPrefixes, decoderName)) {
        if (deviceDecoderLowLatencyMode < 4) {
          // Samsung Exynos vendor low-latency request.
          mediaFormat.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1);
          return true;
        }
      } else if (isDecoderInList(amlogicDecoderPrefixes, decoderName)) {
        if (deviceDecoderLowLatencyMode < 4) {
          mediaFormat.setInteger("vendor.low-latency.enable", 1);
          return true;
        }
      }
    }

    // Reached for non-vendor decoders, for vendor decoders whose mode is too high, and for devices
    // below Android O.
    return suggestProcessingLowLatency;
  }

  public boolean supportsAndroidRLowLatency(MediaCodecInfo decoderInfo, String mimeType) {
    return decoderSupportsAndroidRLowLatency(decoderInfo, mimeType);
  }

  /**
   * Matches the same four prefix lists plus the "omx.mtk", "c2.mtk" and "omx.amazon" prefixes.
   * applyLowLatencyOptions has no vendor branch for those three.
   */
  public boolean decoderSupportsKnownLowLatencyOption(String decoderName) {
    String decoderNameLower = decoderName.toLowerCase(Locale.US);
    return isDecoderInList(qualcommDecoderPrefixes, decoderNameLower) ||
      isDecoderInList(kirinDecoderPrefixes, decoderNameLower) ||
      isDecoderInList(exynosDecoderPrefixes, decoderNameLower) ||
      isDecoderInList(amlogicDecoderPrefixes, decoderNameLower) ||
      decoderNameLower.startsWith("omx.mtk") ||
      decoderNameLower.startsWith("c2.mtk") ||
      decoderNameLower.startsWith("omx.amazon");
  }

  /**
   * Below Android R it returns false without querying. If getCapabilitiesForType throws for an
   * unsupported MIME type, that counts as not supported.
   */
  private boolean decoderSupportsAndroidRLowLatency(MediaCodecInfo decoderInfo, String mimeType) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return false;
    }

    try {
      return decoderInfo.getCapabilitiesForType(mimeType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean decoderSupportsMaxOperatingRate(String decoderName) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isDecoderInList(qualcommDecoderPrefixes, decoderName);
  }

  /**
   * Each prefix is lower case, so the caller must pass a name that is already lower-cased. An
   * empty list matches nothing.
   */
  private boolean isDecoderInList(List<String> prefixes, String decoderName) {
    if (prefixes.isEmpty()) {
      return false;
    }

    for (String prefix : prefixes) {
      if (decoderName.startsWith(prefix)) {
        return true;
      }
    }

    return false;
  }

  private boolean shouldTryVdecLowLatency() {
    // The manufacturer check does not restrict anything: the hint is tried on every device.
    return Build.MANUFACTURER.equalsIgnoreCase("xiaomi") || true;
  }
}
