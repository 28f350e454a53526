/*
 * Holds pure decision helpers used when choosing a video decoder. One recognises decoder name
 * prefixes, one decides whether a decoder is fast enough, and one keeps the candidates that pass
 * every eligibility check.
 */
package com.valnonix.moonlight.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AndroidMediaCodecSelectorKt {

  public static boolean decoderHasKnownSafeHevcRfiPrefix(String decoderName) {
    String decoderNameLower = decoderName.toLowerCase(Locale.US);
    return decoderNameLower.startsWith("omx.exynos") ||
      decoderNameLower.startsWith("c2.exynos");
  }

  /**
   * An explicit override decides first. Next, the required pixel rate, in macroblocks of 16 x 16
   * pixels, is compared with the decoder maximum. Only then is the session default used. For
   * example, 1080p60 (486000 macroblocks a second) against a maximum of 489600.0 gives true.
   */
  public static boolean decoderMeetsPerformanceTarget(
    Boolean estimatedPointsOverride,
    Double decoderMaxMacroblocksPerSecond,
    boolean sessionDefaultCompliance,
    int requiredPixelCountPerSecond
  ) {
    if (estimatedPointsOverride != null) {
      return estimatedPointsOverride;
    }
    if (decoderMaxMacroblocksPerSecond != null) {
      return requiredPixelCountPerSecond / 256.0 <= decoderMaxMacroblocksPerSecond;
    }
    return sessionDefaultCompliance;
  }

  /**
   * Keeps the input order. An empty input gives an empty list. The required-profile check is
   * applied only when requireRequestedHlgProfile is true.
   */
  public static <T> List<T> eligibleDecoderCandidates(
    List<DecoderEligibility<T>> candidates,
    boolean requireRequestedHlgProfile
  ) {
    List<T> eligible = new ArrayList<>();
    for (DecoderEligibility<T> eligibility : candidates) {
      if (eligibility.getMeetsPerformanceTarget()
        && eligibility.getCodecAllowed()
        && (!requireRequestedHlgProfile || eligibility.getSupportsRequiredProfile())) {
        eligible.add(eligibility.getCandidate());
      }
    }
    return eligible;
  }
}
