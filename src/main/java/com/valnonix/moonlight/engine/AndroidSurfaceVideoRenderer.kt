/*
 * Drives an Android MediaCodec video decoder that renders straight to a Surface, feeding it stream
 * decode units and draining its decoded output. setup picks a decoder by trying eligible names,
 * with per-decoder low-latency retries, and start launches the output worker and, under BALANCED
 * pacing, a Choreographer thread. submitDecodeUnit buffers parameter sets, fills and queues input
 * buffers, and tells the caller when a new IDR frame is needed. Decoded buffers are either
 * released to the Surface at once or queued for vsync-aligned release in doFrame. Failures request
 * a codec restart that the next submitted frame carries out through restartCodec, and counters and
 * timing windows feed snapshot.
 */
package com.valnonix.moonlight.engine

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import com.valnonix.moonlight.engine.AndroidEnginePlatformBindingsKt.*
import com.valnonix.moonlight.sdk.FramePacing
import com.valnonix.moonlight.sdk.JitterBufferStrategy
import com.valnonix.moonlight.sdk.PerformanceStatsPayload
import com.valnonix.moonlight.sdk.StreamState
import com.valnonix.moonlight.sdk.VideoDecoder
import com.valnonix.moonlight.sdk.VideoOutputTarget
import com.limelight.nvstream.av.video.VideoDecoderRenderer
import com.limelight.nvstream.jni.MoonBridge
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * surface is mutable because updateVideoOutputTarget swaps it in place. requestedWidth,
 * requestedHeight and requestedFps only feed the capability and format queries. The dimensions and
 * rate actually decoded come from setup's arguments and are kept in configuredWidth,
 * configuredHeight and refreshRate.
 */
internal class AndroidSurfaceVideoRenderer(
    private var surface: Surface,
    private val videoDecoder: VideoDecoder,
    private val framePacing: FramePacing,
    private val requestedWidth: Int,
    private val requestedHeight: Int,
    private val requestedFps: Int,
    private val appVsyncOffsetNanos: Long,
) : VideoDecoderRenderer(), VideoRendererStatsProvider, MutableVideoOutputRenderer, AdaptiveVideoRuntimeControls, SupportedVideoFormatProvider {
    /**
     * Counts only input buffers queued without BUFFER_FLAG_CODEC_CONFIG, so parameter-set
     * submissions do not inflate the frame total. renderedFrames grows once per markFrameRendered
     * call.
     */
    private val submittedFrames = AtomicLong(0)
    private val renderedFrames = AtomicLong(0)
    private val decoderBackpressureEvents = AtomicLong(0)
    private val networkFrameDropTracker = VideoFrameDropTracker()
    /**
     * Decode units dropped on the input side because no input buffer could be acquired, a unit did
     * not fit, or queueing failed. staleFrameDrops counts decoded output buffers released without
     * being shown.
     */
    private val backpressureFrameDrops = AtomicLong(0)
    private val staleFrameDrops = AtomicLong(0)
    /**
     * Sum and count of render interval samples, which snapshot divides to get the average render
     * interval.
     */
    private val renderIntervalTotalNanos = AtomicLong(0)
    private val renderIntervalCount = AtomicLong(0)
    private val renderJitterWindow = AndroidFrameJitterWindow()
    /**
     * Timestamp of the previous rendered frame, used to form the next interval sample.
     * resetFrameTimingState sets it back to 0.
     */
    private val lastRenderTimestampNanos = AtomicLong(0L)
    /**
     * -1 means no frame has been queued yet. snapshot filters out negative values, so a fresh
     * session reports no latency instead of a bogus one.
     */
    private val lastFrameQueueLatencyMs = AtomicLong(-1)
    private val lastFrameHostProcessingLatencyMs = AtomicLong(-1)

    /**
     * Indices of decoded output buffers that are waiting for a vsync under BALANCED pacing.
     * drainOutput, doFrame on the choreographer thread and the release paths all touch it, so
     * every access goes through outputBufferQueueLock.
     */
    private val outputBufferQueue = ArrayDeque<Int>()
    private val outputBufferQueueLock = Any()
    /**
     * Each startChoreographerThread begins a new generation, and stopChoreographerThread cancels
     * it. Posted work and frame callbacks from an older thread then find their generation no
     * longer current and do nothing.
     */
    private val choreographerGenerationGate = WorkerGenerationGate()
    private val adaptiveRuntimeState = AndroidAdaptiveVideoRuntimeState(framePacing)
    @Volatile
    private var refreshRate = 60
    /**
     * Frame number of the last decode unit. It lets submitDecodeUnit tell the first buffer of a
     * new IDR frame, whose parameter sets replace the buffered ones, from later buffers of the
     * same frame.
     */
    private var lastFrameNumber = 0
    /**
     * An input buffer dequeued ahead of time and held across calls. An index of -1 together with a
     * null buffer means none is held.
     */
    private var nextInputBufferIndex = -1
    private var nextInputBuffer: ByteBuffer? = null
    /**
     * Decoder traits chosen in setup once configure succeeds, and cleared back to false by
     * resetCodecConfigState.
     */
    private var adaptivePlayback = false
    private var fusedIdrFrame = false
    private var needsSpsBitstreamFixup = false
    private var needsBaselineSpsHack = false
    private var constrainedHighProfile = false
    private var refFrameInvalidationActive = false
    /**
     * Set after the buffered parameter sets go out as a separate codec-config buffer. With a
     * fused-IDR decoder, later IDR frames then prepend the config to the frame data instead.
     */
    private var submittedCodecConfig = false
    private var choreographerHandlerThread: HandlerThread? = null
    private var choreographerHandler: Handler? = null
    private var choreographerFrameCallback: Choreographer.FrameCallback? = null
    /**
     * Presentation time of the last queued input buffer. queueNextInputBuffer keeps queued
     * timestamps strictly increasing from this value.
     */
    private var lastQueuedTimestampUs = 0L
    @Volatile
    private var activeVideoFormat = MoonBridge.VIDEO_FORMAT_H264
    @Volatile
    private var activeDecoderName: String? = null
    @Volatile
    private var activeDecoderHardwareAccelerated: Boolean? = null
    @Volatile
    private var configuredWidth = requestedWidth
    @Volatile
    private var configuredHeight = requestedHeight
    /**
     * Copies of the VPS, SPS and PPS buffers of the current IDR frame, in arrival order. They are
     * cleared when a new IDR frame number arrives or the config state is reset.
     */
    private val vpsBuffers = mutableListOf<ByteArray>()
    private val spsBuffers = mutableListOf<ByteArray>()
    private val ppsBuffers = mutableListOf<ByteArray>()
    private var hdrModeEnabled = false
    private var currentHdrMetadata: ByteArray? = null
    private val hdrLock = Any()
    /**
     * Tracks whether a decoder restart is pending and tells submitDecodeUnit, per frame type,
     * whether to restart now, ask for an IDR frame, or carry on.
     */
    private val codecRestartState = AndroidCodecRestartState()
    private val decoderOutputWatchdog = AndroidDecoderOutputWatchdog()
    private var h264CodecConfigHelper: AndroidH264CodecConfigHelper? = null
    @Volatile
    private var frameRenderedListenerActive = false

    /**
     * Cleared to null by cleanup, suspendVideoOutput and restartCodec before the old instance is
     * released. Callbacks compare against it to ignore work for a codec that is no longer current.
     */
    @Volatile
    private var codec: MediaCodec? = null
    @Volatile
    private var started = false
    @Volatile
    private var stopping = false
    @Volatile
    private var outputSuspended = false

    /**
     * The worker lambda drains output from the current codec while it is started and not stopping,
     * waiting up to the given timeout for the first buffer.
     */
    private val outputWorker = AndroidCodecOutputWorker(
        "Video - Renderer (MediaCodec)",
        OUTPUT_BUFFER_DEQUEUE_TIMEOUT_US,
    ) { timeoutUs ->
        val currentCodec = codec
        if (currentCodec != null && started && !stopping) {
            drainOutput(currentCodec, timeoutUs)
            // The watchdog is checked only when the drained codec is still the current one and no
            // suspension or restart is already pending. A codec that is being torn down therefore
            // never triggers another restart request.
            if (codec == currentCodec && started && !stopping && !outputSuspended && !codecRestartState.isRequested()) {
                if (decoderOutputWatchdog.shouldRestart(System.nanoTime() / 1_000_000L)) {
                    requestCodecRestart("no decoded video output for 3000ms while video input continues")
                }
            }
        }
    }

    override fun cleanup() {
        // stopping is raised first so the worker lambda, the frame-rendered listener and doFrame
        // stop touching the codec before it is detached and released.
        stopping = true
        outputSuspended = false
        stopChoreographerThread()
        resetInputBufferState()
        resetCodecConfigState()
        val currentCodec = codec
        codec = null
        started = false
        // Clearing the output queue, releasing the codec and resetting timing wait until the
        // output worker is quiescent, so the codec is not released while it is being drained. A
        // false result means this work is deferred until then, not skipped.
        val deferredReleaseStarted = outputWorker.stopAndRunWhenQuiescent {
            synchronized(outputBufferQueueLock) {
                outputBufferQueue.clear()
            }
            if (currentCodec != null) {
                try {
                    currentCodec.release()
                } catch (_: IllegalStateException) {
                }
            }
            resetFrameTimingState()
        }
        if (!deferredReleaseStarted) {
            Log.w(TAG, "Deferring MediaCodec release until the output worker is quiescent")
        }
        // Runs right away, even if the release is deferred, so a later setup does not start with a
        // stale restart request or stale HDR settings.
        codecRestartState.clear()
        synchronized(hdrLock) {
            hdrModeEnabled = false
            currentHdrMetadata = null
        }
    }

    @Suppress("DEPRECATION")
    override fun getCapabilities(): Int {
        val avcSelection = eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_AVC).firstOrNull()
        val hevcSelection = eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_HEVC).firstOrNull()
        val av1Selection = eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_AV1).firstOrNull()
        // The slices-per-frame value is the larger of the selector's optimum for the AVC and HEVC
        // decoder names. A null name is passed when that codec has no eligible decoder.
        var capabilities = MoonBridge.CAPABILITY_SLICES_PER_FRAME(
            maxOf(
                AndroidMediaCodecSelector.optimalSlicesPerFrame(avcSelection?.name),
                AndroidMediaCodecSelector.optimalSlicesPerFrame(hevcSelection?.name),
            ).toByte(),
        )

        if (avcSelection != null &&
            AndroidMediaCodecSelector.canDirectSubmit(avcSelection.name)
        ) {
            capabilities = capabilities or MoonBridge.CAPABILITY_DIRECT_SUBMIT
        }
        if (avcSelection != null &&
            AndroidMediaCodecSelector.supportsReferenceFrameInvalidation(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                avcSelection,
                requestedHeight,
            )
        ) {
            // Each codec whose first eligible decoder supports reference frame invalidation at the
            // requested height adds its own bit: one for AVC, one for HEVC and one for AV1.
            capabilities = capabilities or 0x2
        }
        if (hevcSelection != null &&
            AndroidMediaCodecSelector.supportsReferenceFrameInvalidation(
                MediaFormat.MIMETYPE_VIDEO_HEVC,
                hevcSelection,
                requestedHeight,
            )
        ) {
            capabilities = capabilities or 0x4
        }
        if (av1Selection != null &&
            AndroidMediaCodecSelector.supportsReferenceFrameInvalidation(
                MediaFormat.MIMETYPE_VIDEO_AV1,
                av1Selection,
                requestedHeight,
            )
        ) {
            capabilities = capabilities or 0x40
        }
        return capabilities
    }

    /**
     * A codec is reported once any eligible decoder exists. Its 10-bit variant is added only if at
     * least one of those decoders passes the selector's Main10 HDR10 check.
     */
    override fun getSupportedVideoFormats(): Int {
        var formats = 0
        if (eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_AVC).isNotEmpty()) {
            formats = formats or MoonBridge.VIDEO_FORMAT_H264
        }

        val hevcDecoders = eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_HEVC)
        if (hevcDecoders.isNotEmpty()) {
            formats = formats or MoonBridge.VIDEO_FORMAT_H265
            if (hevcDecoders.any { AndroidMediaCodecSelector.supportsHevcMain10Hdr10(it) }) {
                formats = formats or MoonBridge.VIDEO_FORMAT_H265_MAIN10
            }
        }

        val av1Decoders = eligibleDecoderInfosForMime(MediaFormat.MIMETYPE_VIDEO_AV1)
        if (av1Decoders.isNotEmpty()) {
            formats = formats or MoonBridge.VIDEO_FORMAT_AV1_MAIN8
            if (av1Decoders.any { AndroidMediaCodecSelector.supportsAv1Main10Hdr10(it) }) {
                formats = formats or MoonBridge.VIDEO_FORMAT_AV1_MAIN10
            }
        }
        return formats
    }

    override fun setDropStaleFramesEnabled(enabled: Boolean) {
        adaptiveRuntimeState.setDropStaleFramesEnabled(enabled)
    }

    override fun setHdrMode(
        hdrModeEnabled: Boolean,
        metadata: ByteArray?,
    ) {
        // Only the first HDR_METADATA_STRUCT_BYTES bytes are kept, and as a copy. Metadata that is
        // too short, or HDR being off, stores null.
        val nextMetadata = if (hdrModeEnabled && metadata != null && metadata.size >= HDR_METADATA_STRUCT_BYTES) metadata.copyOf(HDR_METADATA_STRUCT_BYTES) else null
        val changed = synchronized(hdrLock) {
            // Repeating the same enabled flag and identical metadata bytes is a no-op, so no
            // needless restart is triggered.
            if (this.hdrModeEnabled == hdrModeEnabled && sameMetadata(currentHdrMetadata, nextMetadata)) {
                return@synchronized false
            }
            this.hdrModeEnabled = hdrModeEnabled
            currentHdrMetadata = nextMetadata
            true
        }
        if (!changed) {
            return
        }

        Log.i(TAG, "HDR mode changed enabled=$hdrModeEnabled metadataBytes=${nextMetadata?.size ?: 0}")
        // HDR static info is written into the MediaFormat only during setup, so a change can take
        // effect only by restarting an existing codec.
        if (codec != null && !stopping) {
            codecRestartState.request()
        }
    }

    override fun setJitterBufferStrategy(strategy: JitterBufferStrategy) {
        // Pacing and queue limit are sampled before and after the strategy change to decide which
        // threads and buffers must follow it.
        val previousPacing = adaptiveRuntimeState.effectiveFramePacing()
        val previousQueueLimit = adaptiveRuntimeState.outputBufferQueueLimit()
        adaptiveRuntimeState.setJitterBufferStrategy(strategy)
        val nextPacing = adaptiveRuntimeState.effectiveFramePacing()
        val nextQueueLimit = adaptiveRuntimeState.outputBufferQueueLimit()
        val transitionedOutOfChoreographer =
            previousPacing == FramePacing.BALANCED && nextPacing != FramePacing.BALANCED
        val queueLimitShrank = nextQueueLimit < previousQueueLimit
        // startChoreographerThread returns early when a thread already exists, so staying in
        // BALANCED does not start a second one.
        if (nextPacing == FramePacing.BALANCED && started && !stopping) {
            startChoreographerThread()
        } else if (transitionedOutOfChoreographer) {
            stopChoreographerThread()
        }
        // Queued buffers are released when leaving BALANCED, because no doFrame will drain them
        // anymore, or when the limit shrinks, so the queue cannot sit above the new limit.
        if (transitionedOutOfChoreographer || queueLimitShrank) {
            codec?.let(::releaseQueuedOutputBuffers)
        }
    }

    override fun setup(
        videoFormat: Int,
        width: Int,
        height: Int,
        redrawRate: Int,
    ): Int {
        // Both HEVC formats map to HEVC and both AV1 formats to AV1. Any other value, H.264
        // included, falls back to AVC.
        val mimeType = when (videoFormat) {
            MoonBridge.VIDEO_FORMAT_H265, MoonBridge.VIDEO_FORMAT_H265_MAIN10 -> MediaFormat.MIMETYPE_VIDEO_HEVC
            MoonBridge.VIDEO_FORMAT_AV1_MAIN8, MoonBridge.VIDEO_FORMAT_AV1_MAIN10 -> MediaFormat.MIMETYPE_VIDEO_AV1
            else -> MediaFormat.MIMETYPE_VIDEO_AVC
        }
        stopping = false
        // A redraw rate of 0 or below is clamped to 1, so the frame-rate hints and the MediaFormat
        // never get a non-positive rate.
        refreshRate = redrawRate.coerceAtLeast(1)
        activeVideoFormat = videoFormat
        configuredWidth = width
        configuredHeight = height
        activeDecoderName = null
        activeDecoderHardwareAccelerated = null
        applySurfaceFrameRate(surface, refreshRate)
        // Input, output and codec-config state are cleared before any decoder is tried, so nothing
        // from a previous codec leaks into this one. restartCodec depends on this.
        resetInputBufferState()
        resetOutputState()
        resetCodecConfigState()

        // 10-bit formats ask the selector only for decoders that can handle HDR.
        val requiresHdr = videoFormat == MoonBridge.VIDEO_FORMAT_H265_MAIN10 ||
            videoFormat == MoonBridge.VIDEO_FORMAT_AV1_MAIN10
        val eligibleDecoderNames = AndroidMediaCodecSelector.eligibleDecoderInfosForMime(
            mimeType,
            videoDecoder,
            width,
            height,
            refreshRate,
            requiresHdr,
        ).map { it.name }

        var lastError: Exception? = null
        // Candidates are tried in the order decoderFallbackNames returns. Each decoder restarts
        // its low-latency mode count at 0.
        decoderFallbackNames(eligibleDecoderNames, videoDecoder).forEach { decoderName ->
            var lowLatencyMode = 0
            while (true) {
                var createdCodec: MediaCodec? = null
                var shouldRetryLowLatency = false
                try {
                    val currentCodec = MediaCodec.createByCodecName(decoderName)
                    createdCodec = currentCodec
                    val codecInfo = currentCodec.codecInfo
                    val actualCodecName = codecInfo.name
                    val supportsAdaptivePlayback = AndroidMediaCodecSelector.supportsAdaptivePlayback(codecInfo, mimeType)
                    val supportsFusedIdrFrame = AndroidMediaCodecSelector.supportsFusedIdrFrame(codecInfo, mimeType)
                    // Per-decoder traits go into locals first and are copied into fields only
                    // after configure succeeds. A failed attempt therefore leaves the renderer's
                    // fields unchanged.
                    val needsSpsBitstreamFixup = mimeType == MediaFormat.MIMETYPE_VIDEO_AVC &&
                        AndroidMediaCodecSelector.needsSpsBitstreamRestrictions(actualCodecName)
                    val needsBaselineSpsHack = mimeType == MediaFormat.MIMETYPE_VIDEO_AVC &&
                        AndroidMediaCodecSelector.needsBaselineSpsHack(actualCodecName)
                    val constrainedHighProfile = mimeType == MediaFormat.MIMETYPE_VIDEO_AVC &&
                        AndroidMediaCodecSelector.needsConstrainedHighProfile(actualCodecName)
                    val refFrameInvalidationActive = AndroidMediaCodecSelector.supportsReferenceFrameInvalidation(
                        mimeType,
                        codecInfo,
                        height,
                    )
                    val format = MediaFormat.createVideoFormat(mimeType, width, height)
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, refreshRate)
                    // Max width and height are set only for adaptive-playback decoders, to the
                    // configured size.
                    if (supportsAdaptivePlayback) {
                        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width)
                        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height)
                    }
                    applyHdrStaticInfo(format)

                    // The helper applies the options for lowLatencyMode and reports whether
                    // another mode remains to try if this attempt fails.
                    shouldRetryLowLatency =
                        AndroidMediaCodecLowLatencyHelper.INSTANCE.applyLowLatencyOptions(format, codecInfo, lowLatencyMode)
                    currentCodec.configure(format, surface, null, 0)
                    // A codec that rejects the listener with IllegalStateException is still used.
                    // Render counting then falls back to the render paths.
                    frameRenderedListenerActive = try {
                        currentCodec.setOnFrameRenderedListener({ renderedCodec, _, renderTimestampNanos ->
                            if (codec == renderedCodec && started && !stopping) {
                                markFrameRendered(renderTimestampNanos)
                            }
                        }, null)
                        true
                    } catch (_: IllegalStateException) {
                        false
                    }
                    codec = currentCodec
                    activeDecoderName = actualCodecName
                    activeDecoderHardwareAccelerated = isHardwareAcceleratedDecoder(codecInfo)
                    adaptivePlayback = supportsAdaptivePlayback
                    fusedIdrFrame = supportsFusedIdrFrame
                    this@AndroidSurfaceVideoRenderer.needsSpsBitstreamFixup = needsSpsBitstreamFixup
                    this@AndroidSurfaceVideoRenderer.needsBaselineSpsHack = needsBaselineSpsHack
                    this@AndroidSurfaceVideoRenderer.constrainedHighProfile = constrainedHighProfile
                    this@AndroidSurfaceVideoRenderer.refFrameInvalidationActive = refFrameInvalidationActive
                    // The H.264 SPS patching helper is created only for H.264 formats. For other
                    // formats it stays null, so SPS buffers are stored without patching.
                    h264CodecConfigHelper = if ((videoFormat and MoonBridge.VIDEO_FORMATS_MASK_H264) != 0) {
                        AndroidH264CodecConfigHelper(
                            width,
                            height,
                            refreshRate,
                            refFrameInvalidationActive,
                            needsSpsBitstreamFixup,
                            needsBaselineSpsHack,
                            constrainedHighProfile,
                            AndroidMediaCodecSelector.isExynos4Device(),
                        )
                    } else {
                        null
                    }
                    Log.i(
                        TAG,
                        "Using decoder $actualCodecName for mime=$mimeType framePacing=$framePacing " +
                            "adaptivePlayback=$adaptivePlayback fusedIdrFrame=$fusedIdrFrame " +
                            "spsFixup=$needsSpsBitstreamFixup baselineHack=$needsBaselineSpsHack " +
                            "constrainedHigh=$constrainedHighProfile",
                    )
                    return 0
                } catch (exception: Exception) {
                    lastError = exception
                }
                // A codec that was created but failed later is released before the next attempt,
                // so failed tries do not leak decoder instances.
                try {
                    createdCodec?.release()
                } catch (_: IllegalStateException) {
                }
                // Retry the same decoder with the next low-latency mode only while the helper reports one is left
                if (!shouldRetryLowLatency) {
                    break
                }
                lowLatencyMode++
            }
        }
        throw lastError ?: IllegalStateException("Failed to create decoder for $mimeType")
    }

    override fun start() {
        // started is set only after codec.start(). The worker lambda and submitDecodeUnit both
        // require it, so no input or output is handled before the codec is running.
        codec?.start()
        started = true
        outputWorker.start()
        startChoreographerThread()
    }

    override fun stop() {
        // A renderer that was never started has nothing to stop, and this early return keeps
        // repeated stop calls harmless.
        if (!started) {
            return
        }
        stopping = true
        stopChoreographerThread()
        val currentCodec = codec
        // Queued buffers are released without rendering before codec.stop(), and the codec is
        // stopped only once the output worker no longer dequeues from it.
        val stopStarted = outputWorker.stopAndRunWhenQuiescent {
            if (currentCodec != null) {
                releaseQueuedOutputBuffers(currentCodec, false)
                try {
                    currentCodec.stop()
                } catch (_: IllegalStateException) {
                }
            }
            resetOutputState()
        }
        if (!stopStarted) {
            Log.w(TAG, "Deferring MediaCodec stop until the output worker is quiescent")
        }
        // The input buffer and codec-config state are cleared right away, even if the stop itself
        // is deferred, so a following setup starts clean.
        resetInputBufferState()
        resetCodecConfigState()
        started = false
    }

    override fun submitDecodeUnit(
        decodeUnitData: ByteArray,
        length: Int,
        bufferType: Int,
        frameNumber: Int,
        frameType: Int,
        hostProcessingLatency: Char,
        receiveTimeMs: Long,
        enqueueTimeMs: Long,
    ): Int {
        // Units that arrive before start or during shutdown are accepted and discarded.
        if (!started || stopping) {
            return MoonBridge.DR_OK
        }
        decodeResultWhileVideoOutputSuspended(outputSuspended)?.let { return it }
        // A pending restart is handled here, on the decode thread. An IDR frame lets the codec be
        // rebuilt and fed from a keyframe, while other frame types may just ask for one.
        when (codecRestartState.actionForFrame(frameType)) {
            AndroidCodecRestartAction.REQUEST_IDR -> return MoonBridge.DR_NEED_IDR
            AndroidCodecRestartAction.RESTART_CODEC -> {
                if (!restartCodec()) {
                    return MoonBridge.DR_NEED_IDR
                }
            }
            AndroidCodecRestartAction.CONTINUE -> Unit
        }
        // With no codec, for example after a suspension, the unit is turned away through
        // decodeResultForInputFailure.
        val currentCodec = codec ?: return decodeResultForInputFailure(frameType)
        // Only picture data counts as input for the watchdog, so parameter-set buffers do not
        // count as frames awaiting output.
        if (bufferType == MoonBridge.BUFFER_TYPE_PICDATA) {
            decoderOutputWatchdog.recordInput(System.nanoTime() / 1_000_000L)
        }
        networkFrameDropTracker.recordFrame(frameNumber)
        var codecConfigSubmitted = false

        // The first buffer of a new IDR frame clears the old parameter sets. Later buffers with
        // the same frame number add to the fresh lists.
        if (lastFrameNumber != frameNumber && frameType == MoonBridge.FRAME_TYPE_IDR) {
            resetBufferedCodecConfig()
        }
        lastFrameNumber = frameNumber

        if (frameType == MoonBridge.FRAME_TYPE_IDR) {
            if ((activeVideoFormat and MoonBridge.VIDEO_FORMATS_MASK_H264) != 0 &&
                bufferType == MoonBridge.BUFFER_TYPE_SPS
            ) {
                // For H.264, an SPS is patched by the helper when one exists, otherwise copied.
                // Either way it is only buffered, and DR_OK is returned without touching the
                // codec.
                val sps = h264CodecConfigHelper?.patchSps(decodeUnitData, length) ?: decodeUnitData.copyOf(length)
                spsBuffers += sps
                return MoonBridge.DR_OK
            }

            if (bufferType == MoonBridge.BUFFER_TYPE_VPS) {
                vpsBuffers += decodeUnitData.copyOf(length)
                return MoonBridge.DR_OK
            }

            if (bufferType == MoonBridge.BUFFER_TYPE_SPS) {
                spsBuffers += decodeUnitData.copyOf(length)
                return MoonBridge.DR_OK
            }

            if (bufferType == MoonBridge.BUFFER_TYPE_PPS) {
                ppsBuffers += decodeUnitData.copyOf(length)
                return MoonBridge.DR_OK
            }

            // For H.264 and HEVC, the config goes out as a separate buffer on the first IDR after
            // setup, and on every IDR when the decoder cannot take a fused IDR. Failure, including
            // having no buffered parameter sets, asks for a new IDR frame.
            if (
                (activeVideoFormat and (MoonBridge.VIDEO_FORMATS_MASK_H264 or MoonBridge.VIDEO_FORMATS_MASK_H265)) != 0 &&
                (!submittedCodecConfig || !fusedIdrFrame)
            ) {
                if (!submitBufferedCodecConfig(currentCodec)) {
                    return MoonBridge.DR_NEED_IDR
                }
                submittedCodecConfig = true
                codecConfigSubmitted = true
                // The helper may hold one more SPS to send after the main config. If sending it
                // fails, a new IDR frame is requested too.
                h264CodecConfigHelper?.consumeReplaySps()?.let { replaySps ->
                    if (!submitSingleCodecConfigBuffer(currentCodec, replaySps)) {
                        return MoonBridge.DR_NEED_IDR
                    }
                }
            }
        }

        // A held input buffer is reused if present. Otherwise this waits up to
        // INPUT_BUFFER_DEQUEUE_TIMEOUT_US for one, and a miss counts as a backpressure drop.
        val inputBufferFetch = fetchNextInputBuffer(currentCodec)
        if (inputBufferFetch != AndroidInputBufferFetchResult.ACQUIRED) {
            backpressureFrameDrops.incrementAndGet()
            return decodeResultForInputFailure(frameType)
        }
        val inputBuffer = nextInputBuffer ?: return decodeResultForInputFailure(frameType)

        // Prepending happens only for fused-IDR decoders on an IDR frame whose config was not
        // already sent separately during this call.
        val prependCodecConfig = frameType == MoonBridge.FRAME_TYPE_IDR &&
            fusedIdrFrame &&
            !codecConfigSubmitted &&
            (activeVideoFormat and (MoonBridge.VIDEO_FORMATS_MASK_H264 or MoonBridge.VIDEO_FORMATS_MASK_H265)) != 0
        val codecConfigSize = if (prependCodecConfig) totalCodecConfigSize() else 0
        val requiredSize = codecConfigSize + length
        // A unit too large for the input buffer is not split or truncated. The buffer is dropped
        // and a codec restart is requested.
        if (requiredSize > inputBuffer.remaining()) {
            decoderBackpressureEvents.incrementAndGet()
            backpressureFrameDrops.incrementAndGet()
            invalidateInputBufferAndRequestCodecRestart(
                "decode unit requires $requiredSize bytes, but MediaCodec input buffer has ${inputBuffer.remaining()} bytes",
            )
            return decodeResultForInputFailure(frameType)
        }

        if (codecConfigSize > 0) {
            appendBufferedCodecConfig(inputBuffer)
        }
        inputBuffer.put(decodeUnitData, 0, length)
        // IDR frames are flagged as key frames. Any other non-picture buffer is flagged as codec
        // config and is then left out of submittedFrames.
        val flags = when {
            frameType == MoonBridge.FRAME_TYPE_IDR -> MediaCodec.BUFFER_FLAG_KEY_FRAME
            bufferType != MoonBridge.BUFFER_TYPE_PICDATA -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            else -> 0
        }
        // Example: received at 1000 ms and enqueued at 1004 ms gives 4 ms. A negative difference
        // is clamped to 0.
        lastFrameQueueLatencyMs.set((enqueueTimeMs - receiveTimeMs).coerceAtLeast(0L))
        lastFrameHostProcessingLatencyMs.set(hostProcessingLatency.code.toLong())
        // enqueueTimeMs is turned into microseconds for the presentation time.
        // queueNextInputBuffer bumps it if it would not be later than the previous one.
        val queued = queueNextInputBuffer(currentCodec, requiredSize, enqueueTimeMs * 1000L, flags)
        if (!queued) {
            backpressureFrameDrops.incrementAndGet()
            return decodeResultForInputFailure(frameType)
        }
        return MoonBridge.DR_OK
    }

    override fun suspendVideoOutput(): Boolean {
        // Suspension, like the other paths, reports true. During shutdown it does nothing more.
        if (stopping) {
            return true
        }

        // The restart is requested before the codec is taken down, so the next frame after output
        // resumes rebuilds the decoder, and it does so on the current surface.
        codecRestartState.request()
        outputSuspended = true
        stopChoreographerThread()
        // If the worker will not quiesce, the codec is left in place and only an IDR frame is
        // requested. The pending restart replaces the codec later.
        if (!outputWorker.stopAndAwaitQuiescence()) {
            Log.w(TAG, "Output worker did not quiesce while suspending video output")
            requestIdrFrameForCodecRestart()
            return true
        }

        // codec is nulled before stop and release, so callbacks and submitDecodeUnit treat the old
        // instance as gone.
        val currentCodec = codec
        codec = null
        resetInputBufferState()
        if (currentCodec != null) {
            releaseQueuedOutputBuffers(currentCodec, false)
            try {
                if (started) {
                    currentCodec.stop()
                }
            } catch (_: IllegalStateException) {
            }
            try {
                currentCodec.release()
            } catch (_: IllegalStateException) {
            }
        }
        resetOutputState()
        requestIdrFrameForCodecRestart()
        return true
    }

    override fun updateVideoOutputTarget(target: VideoOutputTarget): Boolean {
        // Only Android Surface targets are accepted. Any other target returns false without
        // changing anything.
        val surfaceTarget = target as? AndroidSurfaceVideoOutputTarget ?: return false
        val nextSurface = surfaceTarget.surface
        // The same surface with nothing pending is a no-op.
        if (surface === nextSurface && !outputSuspended && !codecRestartState.isRequested()) {
            return true
        }

        surface = nextSurface
        applySurfaceFrameRate(surface, refreshRate)
        // While suspended or awaiting a restart, only the surface reference changes. The codec
        // built by the pending restart will use it, so an IDR frame is requested for that restart.
        if (outputSuspended || codecRestartState.isRequested()) {
            outputSuspended = false
            resetOutputState()
            requestIdrFrameForCodecRestart()
            return true
        }

        val currentCodec = codec ?: return true

        // setOutputSurface is called on a live codec only after the worker and choreographer have
        // stopped, so no dequeue or vsync render races the switch.
        val shouldRestartWorker = started && !stopping
        if (shouldRestartWorker) {
            stopChoreographerThread()
            if (!outputWorker.stopAndAwaitQuiescence()) {
                requestCodecRestartAfterOutputStopped("output worker did not quiesce before switching surfaces")
                return true
            }
        }
        // Buffers queued for the old surface are released without rendering before the switch.
        releaseQueuedOutputBuffers(currentCodec)
        resetOutputState()
        try {
            currentCodec.setOutputSurface(surface)
            if (shouldRestartWorker) {
                outputWorker.start()
                startChoreographerThread()
            }
        } catch (exception: IllegalArgumentException) {
            requestCodecRestartAfterOutputStopped("setOutputSurface rejected the new surface", exception)
        } catch (exception: IllegalStateException) {
            requestCodecRestartAfterOutputStopped("setOutputSurface was called in an invalid codec state", exception)
        } catch (exception: UnsupportedOperationException) {
            requestCodecRestartAfterOutputStopped("decoder does not support dynamic output surface switching", exception)
        }
        return true
    }

    override fun snapshot(
        currentStreamState: StreamState,
        connectionQuality: String,
    ): PerformanceStatsPayload {
        val formatEvidence = androidVideoFormatEvidence(activeVideoFormat)
        if (!started || stopping || outputSuspended || currentStreamState != StreamState.STREAMING) {
            return PerformanceStatsPayload(
                false,
                currentStreamState,
                connectionQuality,
                submittedFrames = submittedFrames.get(),
                renderedFrames = renderedFrames.get(),
                decoderBackpressureEvents = decoderBackpressureEvents.get(),
                networkDroppedFrames = networkFrameDropTracker.totalDroppedFrames(),
                videoBackpressureDroppedFrames = backpressureFrameDrops.get(),
                videoStaleDroppedFrames = staleFrameDrops.get(),
                videoCodec = formatEvidence.codec,
                videoFormat = formatEvidence.format,
                videoBitDepth = formatEvidence.bitDepth,
                videoHdrActive = hdrModeEnabled,
                videoDecoderName = activeDecoderName,
                videoDecoderHardwareAccelerated = activeDecoderHardwareAccelerated,
                videoWidth = configuredWidth,
                videoHeight = configuredHeight,
                videoFps = refreshRate,
            )
        }

        // The RTT value packs smoothed RTT in its upper 32 bits and RTT variance in its lower 32
        // bits, and a negative value means none is available. Example: (20 shl 32) or 3 gives 20
        // ms smoothed and 3 ms variance.
        val rttInfo = MoonBridge.getEstimatedRttInfo()
        val smoothedRttMs = if (rttInfo >= 0) {
            ((rttInfo ushr 32) and 0xFFFFFFFF).toInt()
        } else {
            null
        }
        val rttVarianceMs = if (rttInfo >= 0) {
            (rttInfo and 0xFFFFFFFF).toInt()
        } else {
            null
        }
        // The larger of the native drop count and the local frame-number tracker is reported, so
        // neither source can hide drops the other saw.
        val networkDroppedFrames = maxOf(
            MoonBridge.getNetworkDroppedVideoFrames().toLong(),
            networkFrameDropTracker.totalDroppedFrames(),
        )

        val renderIntervalSamples = renderIntervalCount.get()
        // Example: 50,000,000 ns over 3 samples gives about 16.67 ms per rendered frame. With no
        // samples the value is null.
        val averageRenderIntervalMs = if (renderIntervalSamples > 0) {
            renderIntervalTotalNanos.get().toDouble() / renderIntervalSamples / 1_000_000.0
        } else {
            null
        }
        val jitterSnapshot = renderJitterWindow.snapshot()
        val averageJitterMs = if (jitterSnapshot.sampleCount > 0) {
            jitterSnapshot.averageJitterNanos / 1_000_000.0
        } else {
            null
        }
        val maxJitterMs = if (jitterSnapshot.sampleCount > 0) {
            jitterSnapshot.maxJitterNanos / 1_000_000.0
        } else {
            null
        }
        val frameQueueLatencyMs = lastFrameQueueLatencyMs.get().takeIf { it >= 0 }
        val frameHostProcessingLatencyMs = lastFrameHostProcessingLatencyMs.get().takeIf { it >= 0 }?.toInt()
        val videoActive = started && !stopping && !outputSuspended
        return PerformanceStatsPayload(
            videoActive,
            currentStreamState,
            effectiveConnectionQuality(connectionQuality, smoothedRttMs, rttVarianceMs),
            smoothedRttMs,
            rttVarianceMs,
            MoonBridge.getPendingVideoFrames(),
            MoonBridge.getPendingAudioDuration(),
            submittedFrames.get(),
            renderedFrames.get(),
            decoderBackpressureEvents.get(),
            averageRenderIntervalMs,
            frameQueueLatencyMs,
            frameHostProcessingLatencyMs,
            networkDroppedFrames = networkDroppedFrames,
            videoBackpressureDroppedFrames = backpressureFrameDrops.get(),
            videoStaleDroppedFrames = staleFrameDrops.get(),
            averageFrameIntervalJitterMs = averageJitterMs,
            maxFrameIntervalJitterMs = maxJitterMs ?: 0.0,
            recentAverageFrameIntervalJitterMs = averageJitterMs,
            recentMaxFrameIntervalJitterMs = maxJitterMs,
            videoCodec = formatEvidence.codec,
            videoFormat = formatEvidence.format,
            videoBitDepth = formatEvidence.bitDepth,
            videoHdrActive = hdrModeEnabled,
            videoDecoderName = activeDecoderName,
            videoDecoderHardwareAccelerated = activeDecoderHardwareAccelerated,
            videoWidth = configuredWidth,
            videoHeight = configuredHeight,
            videoFps = refreshRate,
        )
    }

    private fun drainOutput(
        mediaCodec: MediaCodec,
        timeoutUs: Long,
    ) {
        var nextTimeoutUs = timeoutUs
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            val index = try {
                mediaCodec.dequeueOutputBuffer(bufferInfo, nextTimeoutUs)
            } catch (exception: IllegalStateException) {
                requestCodecRestart("dequeueOutputBuffer failed", exception)
                return
            }
            if (index >= 0) {
                decoderOutputWatchdog.recordOutput()
                // Outside BALANCED pacing the first ready buffer, and with stale dropping any that
                // follow, is rendered at once and the drain ends. BALANCED buffers are queued for
                // doFrame instead.
                if (adaptiveRuntimeState.effectiveFramePacing() != FramePacing.BALANCED) {
                    renderImmediateOutput(mediaCodec, index, bufferInfo)
                    return
                }
                enqueueOutputBuffer(mediaCodec, index)
            } else if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return
            }
            nextTimeoutUs = 0L
        }
    }

    private fun enqueueOutputBuffer(
        mediaCodec: MediaCodec,
        index: Int,
    ) {
        val overflowIndex = synchronized(outputBufferQueueLock) {
            // Example with a limit of 2, queue [4, 7] and new index 9: stale dropping gives [7, 9]
            // and releases 4. Without stale dropping the queue stays [4, 7] and 9 is released.
            if (outputBufferQueue.size >= adaptiveRuntimeState.outputBufferQueueLimit()) {
                if (adaptiveRuntimeState.dropStaleFramesEnabled()) {
                    val staleIndex = outputBufferQueue.removeFirst()
                    outputBufferQueue.addLast(index)
                    staleIndex
                } else {
                    index
                }
            } else {
                outputBufferQueue.addLast(index)
                null
            }
        }
        overflowIndex?.let { staleIndex ->
            try {
                mediaCodec.releaseOutputBuffer(staleIndex, false)
                staleFrameDrops.incrementAndGet()
            } catch (exception: IllegalStateException) {
                requestCodecRestart("failed to release queued output buffer", exception)
            }
        }
    }

    private fun releaseQueuedOutputBuffers(
        mediaCodec: MediaCodec,
        allowCodecRestart: Boolean = true,
    ) {
        // The indices are taken and the queue cleared under the lock. The codec calls happen
        // outside it, so doFrame is not held up by them.
        val buffers = synchronized(outputBufferQueueLock) {
            if (outputBufferQueue.isEmpty()) {
                emptyList()
            } else {
                val snapshot = outputBufferQueue.toList()
                outputBufferQueue.clear()
                snapshot
            }
        }
        buffers.forEach { queuedIndex ->
            try {
                mediaCodec.releaseOutputBuffer(queuedIndex, false)
            } catch (exception: IllegalStateException) {
                if (allowCodecRestart) {
                    requestCodecRestart("failed to release buffered output during lifecycle transition", exception)
                } else {
                    Log.w(TAG, "Unable to release buffered output while stopping MediaCodec", exception)
                }
            }
        }
    }

    private fun renderImmediateOutput(
        mediaCodec: MediaCodec,
        firstIndex: Int,
        bufferInfo: MediaCodec.BufferInfo,
    ) {
        var renderIndex = firstIndex
        if (adaptiveRuntimeState.dropStaleFramesEnabled()) {
            while (true) {
                val nextIndex = try {
                    mediaCodec.dequeueOutputBuffer(bufferInfo, 0L)
                } catch (exception: IllegalStateException) {
                    requestCodecRestart("dequeueOutputBuffer failed while dropping stale frames", exception)
                    return
                }
                when {
                    nextIndex >= 0 -> {
                        try {
                            mediaCodec.releaseOutputBuffer(renderIndex, false)
                            staleFrameDrops.incrementAndGet()
                            renderIndex = nextIndex
                        } catch (exception: IllegalStateException) {
                            requestCodecRestart("failed to release stale output buffer", exception)
                            return
                        }
                    }
                    nextIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                    else -> {
                        renderOutputBuffer(mediaCodec, renderIndex, renderTimestampForPacing())
                        return
                    }
                }
            }
        }
        renderOutputBuffer(mediaCodec, renderIndex, renderTimestampForPacing())
    }

    private fun fetchNextInputBuffer(
        mediaCodec: MediaCodec,
        timeoutUs: Long = INPUT_BUFFER_DEQUEUE_TIMEOUT_US,
    ): AndroidInputBufferFetchResult {
        if (nextInputBuffer != null && nextInputBufferIndex >= 0) {
            return AndroidInputBufferFetchResult.ACQUIRED
        }

        val index = try {
            mediaCodec.dequeueInputBuffer(timeoutUs)
        } catch (exception: IllegalStateException) {
            requestCodecRestart("dequeueInputBuffer failed", exception, requestIdr = false)
            return AndroidInputBufferFetchResult.RESTART_REQUIRED
        }
        if (index < 0) {
            // A zero-timeout poll, as used for prefetching after a queue, is not counted as
            // backpressure. Only a wait that timed out is.
            if (timeoutUs > 0L) {
                decoderBackpressureEvents.incrementAndGet()
            }
            return AndroidInputBufferFetchResult.TRY_AGAIN
        }

        val inputBuffer = try {
            mediaCodec.getInputBuffer(index)
        } catch (exception: IllegalStateException) {
            invalidateInputBufferAndRequestCodecRestart("getInputBuffer failed", exception)
            return AndroidInputBufferFetchResult.RESTART_REQUIRED
        }
        // The index is stored before the reset, and the reset clears it to -1 again.
        if (inputBuffer == null) {
            nextInputBufferIndex = index
            invalidateInputBufferAndRequestCodecRestart(
                "getInputBuffer returned null for dequeued index $index",
            )
            return AndroidInputBufferFetchResult.RESTART_REQUIRED
        }

        inputBuffer.clear()
        nextInputBufferIndex = index
        nextInputBuffer = inputBuffer
        return AndroidInputBufferFetchResult.ACQUIRED
    }

    private fun invalidateInputBufferAndRequestCodecRestart(
        reason: String,
        exception: Throwable? = null,
    ) {
        resetInputBufferState()
        requestCodecRestart(reason, exception, requestIdr = false)
    }

    private fun queueNextInputBuffer(
        mediaCodec: MediaCodec,
        size: Int,
        presentationTimeUs: Long,
        flags: Int,
    ): Boolean {
        if (nextInputBufferIndex < 0 || nextInputBuffer == null) {
            return false
        }

        val index = nextInputBufferIndex
        // Presentation times must strictly increase. Example: last 5000 µs and a request for 5000
        // or less queues 5001. Codec-config buffers passed 0 thus get last + 1.
        val queuedTimeUs = if (presentationTimeUs <= lastQueuedTimestampUs) {
            lastQueuedTimestampUs + 1L
        } else {
            presentationTimeUs
        }
        try {
            mediaCodec.queueInputBuffer(index, 0, size, queuedTimeUs, flags)
            if ((flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                submittedFrames.incrementAndGet()
            }
            lastQueuedTimestampUs = queuedTimeUs
            // The held buffer is given up before the prefetch, so fetchNextInputBuffer really
            // dequeues a new one rather than returning the buffer just queued.
            nextInputBufferIndex = -1
            nextInputBuffer = null
            return decodeResultAfterSuccessfulQueue(fetchNextInputBuffer(mediaCodec, timeoutUs = 0L)) == MoonBridge.DR_OK
        } catch (exception: IllegalStateException) {
            invalidateInputBufferAndRequestCodecRestart("queueInputBuffer failed", exception)
            return false
        }
    }

    private fun markFrameRendered(timestampNanos: Long = System.nanoTime()) {
        // getAndSet pairs each render with the previous one. An interval is recorded only when
        // androidFrameIntervalSample yields a sample, but the rendered count always grows.
        val lastTimestampNanos = lastRenderTimestampNanos.getAndSet(timestampNanos)
        val renderIntervalSample = androidFrameIntervalSample(
            lastTimestampNanos,
            timestampNanos,
            refreshRate,
        )
        renderIntervalSample?.let { sample ->
            renderIntervalTotalNanos.addAndGet(sample.intervalNanos)
            renderIntervalCount.incrementAndGet()
            renderJitterWindow.recordInterval(sample.intervalNanos)
        }
        renderedFrames.incrementAndGet()
    }

    private fun renderOutputBuffer(
        mediaCodec: MediaCodec,
        index: Int,
        timestampNanos: Long,
    ) {
        try {
            mediaCodec.releaseOutputBuffer(index, timestampNanos)
            if (!frameRenderedListenerActive) {
                markFrameRendered()
            }
        } catch (exception: IllegalStateException) {
            requestCodecRestart("failed to render output buffer", exception)
        }
    }

    private fun resetFrameTimingState() {
        lastRenderTimestampNanos.set(0L)
        renderJitterWindow.clear()
    }

    private fun renderQueuedOutputBuffer(
        mediaCodec: MediaCodec,
        index: Int,
        timestampNanos: Long,
    ): Boolean {
        try {
            mediaCodec.releaseOutputBuffer(index, timestampNanos)
            if (!frameRenderedListenerActive) {
                markFrameRendered()
            }
            return true
        } catch (exception: IllegalStateException) {
            try {
                mediaCodec.releaseOutputBuffer(index, false)
            } catch (recoverException: IllegalStateException) {
                requestCodecRestart("failed to recover scheduled output buffer release", recoverException)
            }
            return false
        }
    }

    private fun requestCodecRestart(
        reason: String,
        exception: Throwable? = null,
        requestIdr: Boolean = true,
    ) {
        val shouldRequest = codec != null && !stopping
        if (shouldRequest && outputWorker.stop()) {
            requestCodecRestartAfterOutputStopped(reason, exception, requestIdr)
        }
    }

    private fun requestCodecRestartAfterOutputStopped(
        reason: String,
        exception: Throwable? = null,
        requestIdr: Boolean = true,
    ) {
        val shouldRequest = codec != null && !stopping
        if (!shouldRequest) {
            return
        }
        if (exception == null) {
            Log.w(TAG, "Requesting decoder restart: $reason")
        } else {
            Log.w(TAG, "Requesting decoder restart: $reason", exception)
        }
        // An IDR frame is requested only when codecRestartState.request() returns true and the
        // caller asked for one. Input-side failures pass requestIdr = false here.
        if (codecRestartState.request() && requestIdr) {
            requestIdrFrameForCodecRestart()
        }
    }

    private fun resetCodecConfigState() {
        // Clears every decoder trait back to its default and drops the codec-config helper and
        // buffered parameter sets. The next setup must set them up again.
        submittedCodecConfig = false
        lastFrameNumber = 0
        adaptivePlayback = false
        fusedIdrFrame = false
        needsSpsBitstreamFixup = false
        needsBaselineSpsHack = false
        constrainedHighProfile = false
        refFrameInvalidationActive = false
        frameRenderedListenerActive = false
        h264CodecConfigHelper = null
        resetBufferedCodecConfig()
    }

    private fun resetInputBufferState() {
        // The timestamp baseline is reset as well, so a new codec's first presentation time is not
        // forced above an old codec's.
        nextInputBufferIndex = -1
        nextInputBuffer = null
        lastQueuedTimestampUs = 0L
    }

    private fun resetOutputState() {
        // Resets the watchdog, empties the vsync queue and clears render timing. It releases
        // nothing to the codec; callers release buffers first when the codec still needs them
        // back.
        decoderOutputWatchdog.reset()
        synchronized(outputBufferQueueLock) {
            outputBufferQueue.clear()
        }
        resetFrameTimingState()
    }

    /**
     * Capability queries use the constructor's requested size and rate, not the configured ones.
     */
    private fun eligibleDecoderInfosForMime(mimeType: String): List<MediaCodecInfo> {
        return AndroidMediaCodecSelector.eligibleDecoderInfosForMime(
            mimeType,
            videoDecoder,
            requestedWidth,
            requestedHeight,
            requestedFps,
        )
    }

    private fun startChoreographerThread() {
        // No-op outside BALANCED pacing, or when a choreographer thread already exists.
        if (adaptiveRuntimeState.effectiveFramePacing() != FramePacing.BALANCED) {
            return
        }
        if (choreographerHandlerThread != null) {
            return
        }
        val localThread = HandlerThread("Video - Choreographer", android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE)
        localThread.start()
        // The generation is captured by both the frame callback and the initial post, so both
        // become inert once this thread is stopped.
        val generation = choreographerGenerationGate.begin()
        // The callback reads choreographerFrameCallback, which is nulled on stop, and passes it to
        // doFrame to re-post the same callback.
        val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
            choreographerFrameCallback?.let { callback ->
                doFrame(
                    frameTimeNanos = frameTimeNanos,
                    generation = generation,
                    frameCallback = callback,
                )
            }
        }
        choreographerHandlerThread = localThread
        choreographerFrameCallback = frameCallback
        val localHandler = Handler(localThread.looper)
        // Choreographer.getInstance is per looper thread, so the callback is posted from the
        // handler thread in order to run on that thread's Choreographer.
        localHandler.post {
            choreographerGenerationGate.runIfCurrent(generation) {
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
        }
        choreographerHandler = localHandler
    }

    private fun stopChoreographerThread() {
        val currentHandler = choreographerHandler
        val currentThread = choreographerHandlerThread
        val currentFrameCallback = choreographerFrameCallback
        // The generation is cancelled first, so a frame already in flight stops rendering and
        // re-posting even before the removal runs.
        choreographerGenerationGate.cancelCurrent()
        if (currentHandler != null && currentFrameCallback != null) {
            currentHandler.post {
                Choreographer.getInstance().removeFrameCallback(currentFrameCallback)
            }
        }
        currentThread?.quitSafely()
        // Joining is skipped when called from the choreographer thread itself, since a thread
        // cannot wait for itself. After the join timeout, a thread still alive is told to quit at
        // once.
        if (
            currentThread != null &&
            currentThread != Thread.currentThread()
        ) {
            try {
                currentThread.join(CHOREOGRAPHER_STOP_JOIN_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            if (currentThread.isAlive) {
                currentThread.quit()
            }
        }
        choreographerHandler = null
        choreographerHandlerThread = null
        choreographerFrameCallback = null
    }

    private fun doFrame(
        frameTimeNanos: Long,
        generation: Long,
        frameCallback: Choreographer.FrameCallback,
    ) {
        choreographerGenerationGate.runIfCurrent(generation) {
            if (stopping || adaptiveRuntimeState.effectiveFramePacing() != FramePacing.BALANCED) {
                return@runIfCurrent
            }
            // The vsync time is shifted by appVsyncOffsetNanos before being used as the render
            // timestamp.
            val offsetFrameTimeNanos = adjustedChoreographerFrameTimeNanos(frameTimeNanos, appVsyncOffsetNanos)
            val bufferIndex = synchronized(outputBufferQueueLock) {
                if (outputBufferQueue.isEmpty()) {
                    null
                } else {
                    outputBufferQueue.removeFirst()
                }
            }
            val currentCodec = codec
            // shouldRenderBalancedFrame decides, given whether a buffer was taken, whether this
            // vsync renders.
            if (shouldRenderBalancedFrame(bufferIndex != null) && currentCodec != null) {
                renderQueuedOutputBuffer(
                    mediaCodec = currentCodec,
                    index = bufferIndex!!,
                    timestampNanos = offsetFrameTimeNanos,
                )
            }
            // The callback re-posts itself only while not stopping and while its generation is
            // current, so stopping or restarting the thread ends the loop.
            if (!stopping) {
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
        }
    }

    private fun renderTimestampForPacing(): Long {
        // MIN_LATENCY and BALANCED render at the current time. MAX_SMOOTHNESS and CAP_FPS pass 0
        // as the render timestamp.
        return when (adaptiveRuntimeState.effectiveFramePacing()) {
            FramePacing.MIN_LATENCY,
            FramePacing.BALANCED,
            -> System.nanoTime()
            FramePacing.MAX_SMOOTHNESS,
            FramePacing.CAP_FPS,
            -> 0L
        }
    }

    private fun resetBufferedCodecConfig() {
        vpsBuffers.clear()
        spsBuffers.clear()
        ppsBuffers.clear()
    }

    private fun restartCodec(): Boolean {
        // Rebuilds the decoder with the same format, size and rate. It returns true only if the
        // new codec is set up and, when the old one was running, started.
        val wasStarted = started && !stopping
        val oldCodec = codec
        stopChoreographerThread()
        // If the worker will not quiesce, nothing is torn down and the restart stays pending, so a
        // later frame tries again.
        if (!outputWorker.stopAndAwaitQuiescence()) {
            return false
        }
        resetInputBufferState()
        resetCodecConfigState()
        if (oldCodec != null) {
            releaseQueuedOutputBuffers(oldCodec)
            if (wasStarted) {
                try {
                    oldCodec.stop()
                } catch (_: IllegalStateException) {
                }
            }
            try {
                oldCodec.release()
            } catch (_: IllegalStateException) {
            }
        }
        codec = null
        started = false
        resetOutputState()

        return try {
            // setup clears stopping and input, output and config state, and the codec is started
            // again only if the old one was running. The pending restart is cleared only after
            // success.
            if (setup(activeVideoFormat, configuredWidth, configuredHeight, refreshRate) == 0) {
                if (wasStarted) {
                    codec?.start()
                    started = true
                    outputWorker.start()
                    startChoreographerThread()
                }
                codecRestartState.clear()
                true
            } else {
                false
            }
        } catch (other: Exception) {
            Log.e(TAG, "Failed to restart decoder for video output reconfigure", other)
            false
        }
    }

    private fun requestIdrFrameForCodecRestart() {
        // If the native bridge is not linked, the IDR request is skipped with a warning instead of
        // throwing out of a restart path.
        try {
            MoonBridge.requestIdrFrame()
        } catch (error: UnsatisfiedLinkError) {
            Log.w(TAG, "Unable to request IDR frame for decoder restart", error)
        }
    }

    /**
     * Writes parameter sets in VPS, SPS, PPS order, each list in arrival order. Callers check the
     * space first with totalCodecConfigSize.
     */
    private fun appendBufferedCodecConfig(buffer: ByteBuffer) {
        vpsBuffers.forEach(buffer::put)
        spsBuffers.forEach(buffer::put)
        ppsBuffers.forEach(buffer::put)
    }

    private fun applyHdrStaticInfo(format: MediaFormat) {
        // The metadata is copied under the lock so a concurrent setHdrMode cannot change it while
        // the format is built.
        val metadata = synchronized(hdrLock) {
            if (!hdrModeEnabled) {
                null
            } else {
                currentHdrMetadata?.copyOf()
            }
        }
        if (metadata == null) {
            // With HDR off, any static-info key is removed on API 29 and above, where
            // MediaFormat.removeKey exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                format.removeKey(MediaFormat.KEY_HDR_STATIC_INFO)
            }
            return
        }

        val staticInfo = buildHdrStaticInfo(metadata)
        if (staticInfo != null) {
            format.setByteBuffer(MediaFormat.KEY_HDR_STATIC_INFO, staticInfo)
        }
    }

    private fun applySurfaceFrameRate(
        surface: Surface,
        fps: Int,
    ) {
        // Frame-rate hints need API 30 and a valid surface. API 31 and above also pass
        // CHANGE_FRAME_RATE_ALWAYS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !surface.isValid) {
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(
                    fps.toFloat(),
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                    Surface.CHANGE_FRAME_RATE_ALWAYS,
                )
            } else {
                surface.setFrameRate(fps.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
            }
        } catch (exception: IllegalArgumentException) {
            Log.w(TAG, "Surface rejected frame rate hint fps=$fps", exception)
        } catch (exception: IllegalStateException) {
            Log.w(TAG, "Unable to set frame rate on invalid Surface fps=$fps", exception)
        }
    }

    private fun sameMetadata(
        leftMetadata: ByteArray?,
        rightMetadata: ByteArray?,
    ): Boolean {
        // Equal when both are the same reference or both null. When both are non-null, the
        // contents are compared byte by byte.
        return when {
            leftMetadata === rightMetadata -> true
            leftMetadata == null || rightMetadata == null -> false
            else -> leftMetadata.contentEquals(rightMetadata)
        }
    }

    private fun buildHdrStaticInfo(metadata: ByteArray): ByteBuffer? {
        if (metadata.size < HDR_METADATA_STRUCT_BYTES) {
            return null
        }

        // Output starts with one zero byte, then 12 little-endian 16-bit values copied in order
        // from the metadata. The rewind leaves the position at 0 for the MediaFormat to read.
        val hdrStaticInfo = ByteBuffer.allocate(HDR_STATIC_INFO_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        val source = ByteBuffer.wrap(metadata).order(ByteOrder.LITTLE_ENDIAN)
        hdrStaticInfo.put(0.toByte())
        repeat(12) {
            hdrStaticInfo.putShort(source.short)
        }
        hdrStaticInfo.rewind()
        return hdrStaticInfo
    }

    private fun totalCodecConfigSize(): Int {
        return vpsBuffers.sumOf { it.size } + spsBuffers.sumOf { it.size } + ppsBuffers.sumOf { it.size }
    }

    /**
     * Sends all buffered parameter sets as one codec-config buffer with presentation time 0, which
     * queueNextInputBuffer bumps past the last time used.
     */
    private fun submitBufferedCodecConfig(mediaCodec: MediaCodec): Boolean {
        val configSize = totalCodecConfigSize()
        // With no buffered parameter sets there is nothing to send, and false leads
        // submitDecodeUnit to ask for a new IDR frame.
        if (configSize == 0) {
            return false
        }

        val inputBufferFetch = fetchNextInputBuffer(mediaCodec)
        if (inputBufferFetch != AndroidInputBufferFetchResult.ACQUIRED) {
            return false
        }
        val inputBuffer = nextInputBuffer ?: return false
        if (configSize > inputBuffer.remaining()) {
            decoderBackpressureEvents.incrementAndGet()
            invalidateInputBufferAndRequestCodecRestart(
                "codec configuration requires $configSize bytes, but MediaCodec input buffer has ${inputBuffer.remaining()} bytes",
            )
            return false
        }
        appendBufferedCodecConfig(inputBuffer)
        return queueNextInputBuffer(mediaCodec, configSize, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    }

    private fun submitSingleCodecConfigBuffer(
        mediaCodec: MediaCodec,
        configBuffer: ByteArray,
    ): Boolean {
        val inputBufferFetch = fetchNextInputBuffer(mediaCodec)
        if (inputBufferFetch != AndroidInputBufferFetchResult.ACQUIRED) {
            return false
        }
        val inputBuffer = nextInputBuffer ?: return false
        if (configBuffer.size > inputBuffer.remaining()) {
            decoderBackpressureEvents.incrementAndGet()
            invalidateInputBufferAndRequestCodecRestart(
                "SPS replay requires ${configBuffer.size} bytes, but MediaCodec input buffer has ${inputBuffer.remaining()} bytes",
            )
            return false
        }
        inputBuffer.put(configBuffer)
        return queueNextInputBuffer(mediaCodec, configBuffer.size, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    }

    private companion object {
        private const val TAG = VIDEO_RENDERER_TAG
    }
}
