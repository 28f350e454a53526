/*
 * Pure helpers for starting and recovering streams. They turn a codec choice into a video-format
 * bitmask filtered by server support, classify whether stream recovery can run, and format
 * start-failure messages.
 */
package com.valnonix.moonlight.engine;

import kotlin.text.StringsKt;

import com.valnonix.moonlight.sdk.Result;
import com.valnonix.moonlight.sdk.VideoCodec;
import com.limelight.nvstream.jni.MoonBridge;

import kotlin.NoWhenBranchMatchedException;

public final class MoonlightEngineAdapterKt {

  // Bitmask of video formats requested for the given codec.
  public static int requestedVideoFormatsForCodec(VideoCodec videoCodec) {
    switch (videoCodec) {
      case H264:
        return MoonBridge.VIDEO_FORMAT_H264;
      case HEVC:
        return MoonBridge.VIDEO_FORMAT_H265;
      case AV1:
        return MoonBridge.VIDEO_FORMAT_AV1_MAIN8;
      case AUTO:
        // 257 is 1 | 256, the H264 and HEVC bits together.
        return MoonBridge.VIDEO_FORMAT_H264 | MoonBridge.VIDEO_FORMAT_H265;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  public static int supportedVideoFormatsForRequest(
    VideoCodec videoCodec,
    boolean enableSdrHlg,
    int serverCodecModeSupport
  ) {
    int requestedVideoFormats = requestedVideoFormatsForCodec(videoCodec);
    // Without HLG, only the base bits the server also supports are kept. For example, HEVC with
    // server support 768 gives 256 & 768 = 256.
    int supportedRequestedVideoFormats = requestedVideoFormats & serverCodecModeSupport;

    if (!enableSdrHlg) {
      return supportedRequestedVideoFormats;
    }

    int extraVideoFormats;
    switch (videoCodec) {
      case H264:
        extraVideoFormats = 0;
        break;
      case HEVC:
        extraVideoFormats = MoonBridge.VIDEO_FORMAT_H265_MAIN10;
        break;
      case AV1:
        extraVideoFormats = MoonBridge.VIDEO_FORMAT_AV1_MAIN10;
        break;
      case AUTO:
        extraVideoFormats = MoonBridge.VIDEO_FORMAT_H265_MAIN10;
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }

    // With HLG, the extra bit is added before masking. HEVC with server support 768 gives (256 |
    // 512) & 768 = 768, while server support 256 gives 256. H264 adds nothing, so the result is
    // the same as without HLG.
    return (requestedVideoFormats | extraVideoFormats) & serverCodecModeSupport;
  }

  public static Integer selectSupportedVideoFormatsForStart(
    VideoCodec videoCodec,
    boolean enableSdrHlg,
    int serverCodecModeSupport
  ) {
    int supportedVideoFormats = supportedVideoFormatsForRequest(videoCodec, enableSdrHlg, serverCodecModeSupport);
    // A result of 0 means the client and server share no format, so null is returned and the
    // caller knows it cannot start.
    if (supportedVideoFormats != 0) {
      return supportedVideoFormats;
    }
    return null;
  }

  public static StreamRecoveryReadiness streamRecoveryReadiness(
    boolean transientPipelineCommandsBlocked,
    boolean hasRunningConnection,
    boolean videoCodecResolved,
    boolean hasPendingIdrFrame,
    boolean hasRecoverableVideoOutput
  ) {
    // Any blocking condition makes the stream INELIGIBLE, even when a recoverable video output
    // exists. The output is only checked once nothing blocks.
    if (transientPipelineCommandsBlocked || !hasRunningConnection || !videoCodecResolved || hasPendingIdrFrame) {
      return StreamRecoveryReadiness.INELIGIBLE;
    }
    if (hasRecoverableVideoOutput) {
      return StreamRecoveryReadiness.READY;
    }
    return StreamRecoveryReadiness.WAITING_FOR_VIDEO_OUTPUT;
  }

  public static String streamStartFailureDiagnostic(Result result) {
    String message = result.getMessage();
    // The fixed fallback text replaces the message when the check on it holds. The code is always
    // included, for example "Stream start failed (SDK code 3): Unknown stream start failure".
    String detail = StringsKt.isBlank(message) ? "Unknown stream start failure" : message;
    return "Stream start failed (SDK code " + result.getCode() + "): " + detail;
  }
}
