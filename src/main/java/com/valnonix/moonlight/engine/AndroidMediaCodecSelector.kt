package com.valnonix.moonlight.engine

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.valnonix.moonlight.engine.AndroidEnginePlatformBindingsKt.isHardwareAcceleratedDecoder
import com.valnonix.moonlight.engine.AndroidMediaCodecSelectorKt.decoderHasKnownSafeHevcRfiPrefix
import com.valnonix.moonlight.engine.AndroidMediaCodecSelectorKt.decoderMeetsPerformanceTarget
import com.valnonix.moonlight.engine.AndroidMediaCodecSelectorKt.eligibleDecoderCandidates
import com.valnonix.moonlight.sdk.VideoDecoder
import java.util.Locale

/**
 * Chooses the device's video decoders and the per-decoder settings the renderer applies. Decoders
 * come from the platform codec list; names are matched lower-cased.
 */
internal object AndroidMediaCodecSelector {
    /** Software decoders decode slices in parallel, so they get four; hardware decoders one. */
    fun optimalSlicesPerFrame(decoderName: String?): Int {
        val info = decoderName?.let(::decoderInfo) ?: return 1
        return if (isHardwareAcceleratedDecoder(info)) 1 else 4
    }

    /** Decoders with a vendor low-latency mode return input buffers fast enough to be fed directly. */
    fun canDirectSubmit(decoderName: String): Boolean =
        AndroidMediaCodecLowLatencyHelper.INSTANCE.decoderSupportsKnownLowLatencyOption(decoderName)

    /** Only HEVC decoders known to be safe, and only at a height they support. */
    fun supportsReferenceFrameInvalidation(mimeType: String, info: MediaCodecInfo, height: Int): Boolean =
        mimeType == MediaFormat.MIMETYPE_VIDEO_HEVC &&
            decoderHasKnownSafeHevcRfiPrefix(info.name) &&
            videoCapabilities(info, mimeType)?.supportedHeights?.contains(height) == true

    fun supportsHevcMain10Hdr10(info: MediaCodecInfo): Boolean =
        supportsProfile(info, MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain10HDR10)

    fun supportsAv1Main10Hdr10(info: MediaCodecInfo): Boolean =
        supportsProfile(info, MediaFormat.MIMETYPE_VIDEO_AV1, CodecProfileLevel.AV1ProfileMain10HDR10)

    /**
     * The decoders for mimeType that the preference allows and that can decode width x height at
     * fps, hardware first. With requiresHdr, only those with the Main10 HDR10 profile are kept.
     */
    fun eligibleDecoderInfosForMime(
        mimeType: String,
        videoDecoder: VideoDecoder,
        width: Int,
        height: Int,
        fps: Int,
        requiresHdr: Boolean = false,
    ): List<MediaCodecInfo> {
        val candidates = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } }
            .sortedByDescending { isHardwareAcceleratedDecoder(it) }
            .map { info ->
                DecoderEligibility(
                    info,
                    meetsPerformanceTarget(info, mimeType, width, height, fps),
                    when (videoDecoder) {
                        VideoDecoder.AUTO -> true
                        VideoDecoder.HARDWARE -> isHardwareAcceleratedDecoder(info)
                        VideoDecoder.SOFTWARE -> !isHardwareAcceleratedDecoder(info)
                    },
                    supportsHevcMain10Hdr10(info) || supportsAv1Main10Hdr10(info),
                )
            }
        return eligibleDecoderCandidates(candidates, requiresHdr)
    }

    fun supportsAdaptivePlayback(info: MediaCodecInfo, mimeType: String): Boolean =
        capabilities(info, mimeType)?.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback) == true

    /** Decoders with the platform low-latency mode take parameter sets in the IDR's own buffer. */
    fun supportsFusedIdrFrame(info: MediaCodecInfo, mimeType: String): Boolean =
        AndroidMediaCodecLowLatencyHelper.INSTANCE.supportsAndroidRLowLatency(info, mimeType)

    /** Decoders without a vendor low-latency mode learn from the SPS that no frame is reordered. */
    fun needsSpsBitstreamRestrictions(decoderName: String): Boolean =
        !AndroidMediaCodecLowLatencyHelper.INSTANCE.decoderSupportsKnownLowLatencyOption(decoderName)

    /** Exynos 4 OMX decoders start fastest on a Baseline SPS, replayed as High afterwards. */
    fun needsBaselineSpsHack(decoderName: String): Boolean =
        isExynos4Device() && decoderName.lowercase(Locale.US).startsWith("omx.exynos")

    /** Constrained High tells the decoder there are no B-frames; as for the bitstream restrictions. */
    fun needsConstrainedHighProfile(decoderName: String): Boolean = needsSpsBitstreamRestrictions(decoderName)

    fun isExynos4Device(): Boolean {
        val hardware = Build.HARDWARE.lowercase(Locale.US)
        return hardware.startsWith("smdk4") || hardware.startsWith("exynos4")
    }

    /**
     * Performance points decide where the decoder lists them; otherwise its frame rate at this size
     * (a size it cannot decode counts as 0).
     */
    private fun meetsPerformanceTarget(info: MediaCodecInfo, mimeType: String, width: Int, height: Int, fps: Int): Boolean {
        val video = videoCapabilities(info, mimeType)
        val points = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) video?.supportedPerformancePoints else null
        val pointsCover = points?.takeIf { it.isNotEmpty() }?.let { listed ->
            val requested = MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps)
            listed.any { it.covers(requested) }
        }
        val maxMacroblockRate = video?.let {
            runCatching { it.getSupportedFrameRatesFor(width, height).upper * ((width + 15) / 16) * ((height + 15) / 16) }
                .getOrDefault(0.0)
        }
        return decoderMeetsPerformanceTarget(pointsCover, maxMacroblockRate, true, width * height * fps)
    }

    private fun supportsProfile(info: MediaCodecInfo, mimeType: String, profile: Int): Boolean =
        capabilities(info, mimeType)?.profileLevels?.any { it.profile == profile } == true

    private fun videoCapabilities(info: MediaCodecInfo, mimeType: String): MediaCodecInfo.VideoCapabilities? =
        capabilities(info, mimeType)?.videoCapabilities

    /** Null when the decoder does not take mimeType. */
    private fun capabilities(info: MediaCodecInfo, mimeType: String): CodecCapabilities? =
        runCatching { info.getCapabilitiesForType(mimeType) }.getOrNull()

    private fun decoderInfo(name: String): MediaCodecInfo? =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { !it.isEncoder && it.name == name }
}
