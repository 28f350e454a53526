/*
 * Builds a stream configuration from a loosely keyed argument map, layering explicit arguments
 * over the defaults of a named stream profile. fromArgs resolves the profile first and takes its
 * defaults as the base. It then settles resolution, fps, yuv444 and game optimization, because the
 * bitrate and frame pacing choices depend on them. Private parsers match strings
 * case-insensitively onto enums and return null for unknown text so the base value is kept, while
 * bad resolution, preset or codec input throws IllegalArgumentException. withResolutionPreset and
 * fromResolutionPreset swap the resolution of an existing value and rescale the bitrate only when
 * it still equals the computed default.
 */
package com.valnonix.moonlight.sdk

import com.valnonix.moonlight.sdk.SdkTypesKt.booleanAny
import com.valnonix.moonlight.sdk.SdkTypesKt.booleanArg
import com.valnonix.moonlight.sdk.SdkTypesKt.booleanToggle
import com.valnonix.moonlight.sdk.SdkTypesKt.hasAny
import com.valnonix.moonlight.sdk.SdkTypesKt.hasBooleanToggleAny
import com.valnonix.moonlight.sdk.SdkTypesKt.intAny
import com.valnonix.moonlight.sdk.SdkTypesKt.intArg
import com.valnonix.moonlight.sdk.SdkTypesKt.intArgOrNull
import com.valnonix.moonlight.sdk.SdkTypesKt.stringAny
import com.valnonix.moonlight.sdk.SdkTypesKt.stringArg
import java.util.Locale

/**
 * Immutable settings for one stream session; changes are made through copy, as
 * withResolutionPreset does. attachedGamepadMask stays null unless the argument is supplied. The
 * mic fields are clamped only by fromArgs, not by this constructor.
 */
data class StreamOptions(
    val width: Int = 1280,
    val height: Int = 720,
    val fps: Int = 60,
    val bitrateKbps: Int = CliDefaults.defaultBitrateKbps,
    val resumeExistingSession: Boolean = false,
    val packetSize: Int = 0,
    val displayMode: DisplayMode = CliDefaults.displayMode,
    val audioConfig: AudioConfig = CliDefaults.audioConfig,
    val multiController: Boolean = true,
    val quitAfter: Boolean = false,
    val absoluteMouse: Boolean = false,
    val mouseButtonsSwap: Boolean = false,
    val touchscreenTrackpad: Boolean = false,
    val gameOptimization: Boolean = true,
    val audioOnHost: Boolean = false,
    val framePacing: FramePacing = CliDefaults.framePacing,
    val muteOnFocusLoss: Boolean = false,
    val backgroundGamepad: Boolean = false,
    val reverseScrollDirection: Boolean = false,
    val swapGamepadButtons: Boolean = false,
    val keepAwake: Boolean = true,
    val performanceOverlay: Boolean = false,
    val hdr: Boolean = false,
    val yuv444: Boolean = false,
    val preferVirtualDisplay: Boolean = true,
    val vsync: Boolean = true,
    val captureSystemKeys: CaptureSystemKeys = CliDefaults.captureSystemKeys,
    val videoCodec: VideoCodec = CliDefaults.videoCodec,
    val videoDecoder: VideoDecoder = CliDefaults.videoDecoder,
    val attachedGamepadMask: Int? = null,
    /** Enable mic uplink (phone mic → host). Off by default. */
    val micUplinkEnabled: Boolean = false,
    /** Mic uplink target bitrate in bits per second. Default 24 kbps. */
    val micBitrate: Int = 24_000,
    /** Channel count for mic uplink: 1 = mono, 2 = stereo. Default mono. */
    val micChannels: Int = 1,
    val profile: StreamProfile = CliDefaults.streamProfile,
    /**
     * Client display refresh rate in 1/100 Hz (e.g. 11988 = 119.88 Hz).
     * 0 = unknown.
     */
    val clientRefreshRateX100: Int = 0,
) {
    /**
     * Constructor without preferVirtualDisplay, profile and clientRefreshRateX100;
     * those take true, the default stream profile and 0.
     */
    constructor(
        width: Int,
        height: Int,
        fps: Int,
        bitrateKbps: Int,
        resumeExistingSession: Boolean,
        packetSize: Int,
        displayMode: DisplayMode,
        audioConfig: AudioConfig,
        multiController: Boolean,
        quitAfter: Boolean,
        absoluteMouse: Boolean,
        mouseButtonsSwap: Boolean,
        touchscreenTrackpad: Boolean,
        gameOptimization: Boolean,
        audioOnHost: Boolean,
        framePacing: FramePacing,
        muteOnFocusLoss: Boolean,
        backgroundGamepad: Boolean,
        reverseScrollDirection: Boolean,
        swapGamepadButtons: Boolean,
        keepAwake: Boolean,
        performanceOverlay: Boolean,
        hdr: Boolean,
        yuv444: Boolean,
        vsync: Boolean,
        captureSystemKeys: CaptureSystemKeys,
        videoCodec: VideoCodec,
        videoDecoder: VideoDecoder,
        attachedGamepadMask: Int?,
        micUplinkEnabled: Boolean,
        micBitrate: Int,
        micChannels: Int,
    ) : this(
        width, height, fps, bitrateKbps, resumeExistingSession, packetSize, displayMode, audioConfig,
        multiController, quitAfter, absoluteMouse, mouseButtonsSwap, touchscreenTrackpad, gameOptimization,
        audioOnHost, framePacing, muteOnFocusLoss, backgroundGamepad, reverseScrollDirection, swapGamepadButtons,
        keepAwake, performanceOverlay, hdr, yuv444, true, vsync, captureSystemKeys, videoCodec, videoDecoder,
        attachedGamepadMask, micUplinkEnabled, micBitrate, micChannels, CliDefaults.streamProfile, 0,
    )

    // Treats the current bitrate as a default only when it equals defaultBitrateKbpsFor at the
    // current width, height, fps and yuv444; only then is it recomputed for the preset's size. Any
    // other bitrate, for example one the user set by hand, is carried over unchanged.
    fun withResolutionPreset(preset: ResolutionPreset): StreamOptions {
        val presetBitrateKbps =
            if (bitrateKbps == CliDefaults.defaultBitrateKbpsFor(width, height, fps, yuv444)) {
                CliDefaults.defaultBitrateKbpsFor(preset.width, preset.height, fps, yuv444)
            } else {
                bitrateKbps
            }
        // fps, yuv444, profile and every other field are kept from this instance; only the size
        // and possibly the bitrate change.
        return copy(
            width = preset.width,
            height = preset.height,
            bitrateKbps = presetBitrateKbps,
        )
    }

    companion object {
        /**
         * Reached only when one of the game-optimization keys is present in the arguments: on
         * gives MIN_LATENCY, off gives BALANCED.
         */
        private fun defaultFramePacing(gameOptimization: Boolean): FramePacing {
            return if (gameOptimization) FramePacing.MIN_LATENCY else FramePacing.BALANCED
        }

        /**
         * Each setting is taken from its argument key, several of which accept alternate
         * spellings, or else from the chosen profile's base. require and the explicit throws raise
         * IllegalArgumentException for an unpaired width or height, non-integer dimensions,
         * malformed resolution text, an unsupported preset name or an invalid video codec.
         */
        fun fromArgs(args: Map<String, Any?>): StreamOptions {
            // Absent or unrecognised profile text falls back to CliDefaults.streamProfile instead
            // of failing.
            val profile = parseStreamProfile(
                stringAny(args, "profile", "stream-profile", "streamProfile")
            ) ?: CliDefaults.streamProfile
            // Every field below falls back to this base, so a profile's values apply unless an
            // argument overrides them.
            val base = defaultsForProfile(profile)

            val widthArg = intArgOrNull(args, "width") ?: intArgOrNull(args, "resolutionWidth")
            val heightArg = intArgOrNull(args, "height") ?: intArgOrNull(args, "resolutionHeight")
            // Presence is checked apart from the parsed value, so a key that is present but which
            // intArgOrNull cannot read as an integer still counts as specified and then fails the
            // require checks in the branch below.
            val widthSpecified = hasAny(args, "width", "resolutionWidth")
            val heightSpecified = hasAny(args, "height", "resolutionHeight")
            // Supplying only width=1920 without any height key fails here.
            require(widthSpecified == heightSpecified) { "width and height must be provided together" }
            val resolutionText = stringArg(args, "resolution")?.trim()
            // Resolved before the priority choice below, so an unsupported resolution-preset name
            // throws even when explicit width and height would win.
            val resolutionPreset = resolveResolutionPreset(args)

            // Priority order is explicit width and height, then "resolution" text, then a preset
            // from resolution-preset or the 720/1080/1440/4K flags, and last the profile's base
            // size.
            val resolvedResolution = when {
                widthSpecified || heightSpecified -> {
                    require(widthArg != null) { "width must be an integer" }
                    require(heightArg != null) { "height must be an integer" }
                    widthArg to heightArg
                }
                // Accepts either a preset name or "<width>x<height>" text such as "1920x1080".
                !resolutionText.isNullOrBlank() -> parseResolutionValue(resolutionText)
                resolutionPreset != null -> resolutionPreset.width to resolutionPreset.height
                else -> base.width to base.height
            }

            val width = resolvedResolution.first
            val height = resolvedResolution.second
            val fps = intArg(args, "fps", base.fps)
            val yuv444 = booleanAny(
                args,
                listOf("yuv444", "enableYuv444", "enableYUV444"),
                base.yuv444,
            )
            val gameOptimization = booleanAny(
                args,
                listOf("game-optimization", "gameOptimization", "optimizeGameSettings"),
                base.gameOptimization,
            )
            // Any resolution, fps or yuv444 input, including the mere presence of no-yuv444,
            // discards the profile's bitrate. For example, profile "wan" with fps=30 yields
            // defaultBitrateKbpsFor(1920, 1080, 30, false) instead of the fixed 15000.
            val shouldRecomputeBitrateFromResolutionOrFps =
                widthSpecified || heightSpecified || resolutionPreset != null ||
                    !resolutionText.isNullOrBlank() ||
                    hasAny(args, "720", "1080", "1440", "4K", "4k", "fps", "yuv444", "no-yuv444")
            // An explicit bitrate key always wins over both the recomputed value and the profile's
            // value.
            val bitrateKbps = when {
                hasAny(args, "bitrate", "bitrateKbps") ->
                    intAny(args, listOf("bitrate", "bitrateKbps"), base.bitrateKbps)
                shouldRecomputeBitrateFromResolutionOrFps ->
                    CliDefaults.defaultBitrateKbpsFor(width, height, fps, yuv444)
                else -> base.bitrateKbps
            }
            // Negative inputs are clamped to 0, which the field treats as an unknown refresh rate.
            val clientRefreshRateX100 = intAny(
                args,
                listOf("client-refresh-rate-x100", "clientRefreshRateX100"),
                base.clientRefreshRateX100,
            ).coerceAtLeast(0)

            // attachedGamepadMask ignores the base and is null unless its key is given. micBitrate
            // is clamped to 6000..128000, so 200000 becomes 128000 and 1000 becomes 6000.
            return StreamOptions(
                width = width,
                height = height,
                fps = fps,
                bitrateKbps = bitrateKbps,
                resumeExistingSession = booleanToggle(args, "resume-existing-session", base.resumeExistingSession),
                packetSize = intAny(args, listOf("packet-size", "packetSize"), base.packetSize),
                displayMode = parseDisplayMode(stringArg(args, "display-mode")) ?: base.displayMode,
                audioConfig = parseAudioConfig(stringArg(args, "audio-config")) ?: base.audioConfig,
                multiController = booleanToggle(args, "multi-controller", base.multiController),
                quitAfter = booleanToggle(args, "quit-after", base.quitAfter),
                absoluteMouse = booleanToggle(args, "absolute-mouse", base.absoluteMouse),
                mouseButtonsSwap = booleanToggle(args, "mouse-buttons-swap", base.mouseButtonsSwap),
                touchscreenTrackpad = booleanToggle(args, "touchscreen-trackpad", base.touchscreenTrackpad),
                gameOptimization = gameOptimization,
                audioOnHost = booleanToggle(args, "audio-on-host", base.audioOnHost),
                framePacing = resolveFramePacing(
                    args = args,
                    gameOptimization = gameOptimization,
                    default = base.framePacing,
                ),
                muteOnFocusLoss = booleanToggle(args, "mute-on-focus-loss", base.muteOnFocusLoss),
                backgroundGamepad = booleanToggle(args, "background-gamepad", base.backgroundGamepad),
                reverseScrollDirection = booleanToggle(args, "reverse-scroll-direction", base.reverseScrollDirection),
                swapGamepadButtons = booleanToggle(args, "swap-gamepad-buttons", base.swapGamepadButtons),
                keepAwake = booleanToggle(args, "keep-awake", base.keepAwake),
                performanceOverlay = booleanToggle(args, "performance-overlay", base.performanceOverlay),
                hdr = booleanToggle(args, "hdr", base.hdr),
                yuv444 = yuv444,
                preferVirtualDisplay = booleanAny(
                    args,
                    listOf(
                        "preferVirtualDisplay",
                        "prefer-virtual-display",
                        "virtualDisplay",
                        "virtual-display",
                    ),
                    base.preferVirtualDisplay,
                ),
                vsync = booleanToggle(args, "vsync", base.vsync),
                captureSystemKeys = parseCaptureSystemKeys(stringArg(args, "capture-system-keys"))
                    ?: base.captureSystemKeys,
                videoCodec = resolveVideoCodec(args, base.videoCodec),
                videoDecoder = parseVideoDecoder(stringAny(args, "video-decoder", "videoDecoder")) ?: base.videoDecoder,
                attachedGamepadMask = intArgOrNull(args, "attached-gamepad-mask"),
                micUplinkEnabled = booleanAny(
                    args,
                    listOf("mic-uplink", "micUplink", "micUplinkEnabled", "enableMicUplink"),
                    base.micUplinkEnabled,
                ),
                micBitrate = intAny(
                    args,
                    listOf("mic-bitrate", "micBitrate"),
                    base.micBitrate,
                ).coerceIn(6_000, 128_000),
                micChannels = if (intAny(args, listOf("mic-channels", "micChannels"), base.micChannels) ==
                    2
                ) {
                    2
                } else {
                    // Only an exact 2 selects stereo; any other count, such as 0 or 6, falls back
                    // to mono.
                    1
                },
                profile = profile,
                clientRefreshRateX100 = clientRefreshRateX100,
            )
        }

        /**
         * The default base is plain StreamOptions(), not a profile's defaults; its
         * CliDefaults.defaultBitrateKbps is rescaled only if it equals defaultBitrateKbpsFor(1280,
         * 720, 60, false).
         */
        fun fromResolutionPreset(
            preset: ResolutionPreset,
            base: StreamOptions = StreamOptions(),
        ): StreamOptions = base.withResolutionPreset(preset)

        /**
         * CUSTOM is exactly the constructor defaults. The other profiles override only the listed
         * fields and keep the constructor defaults for the rest. ESPORTS_LAN and QUALITY_LAN
         * derive their bitrate from their own size and fps, while WAN_BALANCED and WEAK_NETWORK
         * use the fixed 15000 and 8000, which fromArgs replaces once any resolution or fps input
         * triggers a recompute.
         */
        private fun defaultsForProfile(profile: StreamProfile): StreamOptions {
            return when (profile) {
                StreamProfile.CUSTOM -> StreamOptions(profile = StreamProfile.CUSTOM)
                StreamProfile.ESPORTS_LAN -> StreamOptions(
                    width = 1920,
                    height = 1080,
                    fps = 240,
                    bitrateKbps = CliDefaults.defaultBitrateKbpsFor(1920, 1080, 240, yuv444 = false),
                    packetSize = 1392,
                    gameOptimization = true,
                    framePacing = FramePacing.MIN_LATENCY,
                    videoCodec = VideoCodec.AUTO,
                    // Esports: prefer hardware decode.
                    videoDecoder = VideoDecoder.HARDWARE,
                    profile = StreamProfile.ESPORTS_LAN,
                )
                StreamProfile.QUALITY_LAN -> StreamOptions(
                    width = 2560,
                    height = 1440,
                    fps = 120,
                    bitrateKbps = CliDefaults.defaultBitrateKbpsFor(2560, 1440, 120, yuv444 = false),
                    packetSize = 1392,
                    gameOptimization = false,
                    framePacing = FramePacing.BALANCED,
                    videoCodec = VideoCodec.AUTO,
                    videoDecoder = VideoDecoder.AUTO,
                    profile = StreamProfile.QUALITY_LAN,
                )
                StreamProfile.WAN_BALANCED -> StreamOptions(
                    width = 1920,
                    height = 1080,
                    fps = 60,
                    bitrateKbps = 15_000,
                    packetSize = 1024,
                    gameOptimization = true,
                    framePacing = FramePacing.BALANCED,
                    videoCodec = VideoCodec.AUTO,
                    videoDecoder = VideoDecoder.AUTO,
                    profile = StreamProfile.WAN_BALANCED,
                )
                StreamProfile.WEAK_NETWORK -> StreamOptions(
                    width = 1280,
                    height = 720,
                    fps = 60,
                    bitrateKbps = 8_000,
                    packetSize = 1024,
                    gameOptimization = false,
                    framePacing = FramePacing.BALANCED,
                    videoCodec = VideoCodec.AUTO,
                    videoDecoder = VideoDecoder.AUTO,
                    profile = StreamProfile.WEAK_NETWORK,
                )
            }
        }

        /**
         * A non-blank explicit preset name beats the boolean flags, and an unknown name throws. A
         * blank name is ignored and the flags are consulted instead.
         */
        private fun resolveResolutionPreset(args: Map<String, Any?>): ResolutionPreset? {
            val explicitPreset = stringArg(args, "resolution-preset")
                ?: stringArg(args, "resolutionPreset")
            if (!explicitPreset.isNullOrBlank()) {
                return ResolutionPreset.parse(explicitPreset)
                    ?: throw IllegalArgumentException("Unsupported resolution preset: $explicitPreset")
            }

            // The flags are checked from smallest to largest, so if both 1080 and 4K are true the
            // result is FHD_1080P.
            return when {
                booleanArg(args, "720", false) -> ResolutionPreset.HD_720P
                booleanArg(args, "1080", false) -> ResolutionPreset.FHD_1080P
                booleanArg(args, "1440", false) -> ResolutionPreset.QHD_1440P
                booleanArg(args, "4K", false) || booleanArg(args, "4k", false) -> ResolutionPreset.UHD_4K
                else -> null
            }
        }

        /**
         * Preset names are tried first. Otherwise the text is lowercased and split on "x", so
         * "1920X1080" works, while "1920x1080x2" fails the size check. The parts are not trimmed,
         * so "1920 x 1080" fails the integer parse.
         */
        private fun parseResolutionValue(value: String): Pair<Int, Int> {
            ResolutionPreset.parse(value)?.let { return it.width to it.height }
            val parts = value.lowercase(Locale.US).split("x")
            require(parts.size == 2) {
                "resolution must be one of 720p, 1080p, 1440p, 4k, or use <width>x<height>"
            }
            val width = parts[0].toIntOrNull() ?: throw IllegalArgumentException("resolution width must be an integer")
            val height = parts[1].toIntOrNull() ?: throw IllegalArgumentException("resolution height must be an integer")
            return width to height
        }

        /**
         * Like the other enum parsers below, matching is case-insensitive, but only the codec and
         * profile parsers trim whitespace. Null or unknown text returns null so the caller keeps
         * the base value.
         */
        private fun parseDisplayMode(value: String?): DisplayMode? = when (value?.lowercase(Locale.US)) {
            "windowed" -> DisplayMode.WINDOWED
            "fullscreen" -> DisplayMode.FULLSCREEN
            "borderless" -> DisplayMode.BORDERLESS
            else -> null
        }

        private fun parseAudioConfig(value: String?): AudioConfig? = when (value?.lowercase(Locale.US)) {
            "stereo" -> AudioConfig.STEREO
            "5.1-surround" -> AudioConfig.SURROUND_51
            "7.1-surround" -> AudioConfig.SURROUND_71
            else -> null
        }

        /**
         * Numeric and boolean spellings are accepted as well: "0" or "false" mean MIN_LATENCY, and
         * "1" or "true" mean BALANCED.
         */
        private fun parseFramePacing(value: String?): FramePacing? = when (value?.lowercase(Locale.US)) {
            "latency", "0", "false" -> FramePacing.MIN_LATENCY
            "max_smoothness", "max-smoothness", "smoothness" -> FramePacing.MAX_SMOOTHNESS
            "cap_fps", "cap-fps", "capfps" -> FramePacing.CAP_FPS
            "balanced", "1", "true" -> FramePacing.BALANCED
            else -> null
        }

        private fun parseCaptureSystemKeys(value: String?): CaptureSystemKeys? = when (value?.lowercase(Locale.US)) {
            "never" -> CaptureSystemKeys.NEVER
            "fullscreen" -> CaptureSystemKeys.FULLSCREEN
            "always" -> CaptureSystemKeys.ALWAYS
            else -> null
        }

        private fun parseVideoCodec(value: String?): VideoCodec? = when (value?.trim()?.lowercase(Locale.US)) {
            "auto" -> VideoCodec.AUTO
            "h264", "avc", "h.264" -> VideoCodec.H264
            "h265", "hevc", "h.265" -> VideoCodec.HEVC
            "av1" -> VideoCodec.AV1
            else -> null
        }

        private fun parseVideoDecoder(value: String?): VideoDecoder? = when (value?.lowercase(Locale.US)) {
            "auto" -> VideoDecoder.AUTO
            "hardware" -> VideoDecoder.HARDWARE
            "software" -> VideoDecoder.SOFTWARE
            else -> null
        }

        /**
         * Hyphens and underscores are stripped before matching, so "Esports-LAN", "esports_lan"
         * and "ESPORTSLAN" all map to ESPORTS_LAN.
         */
        private fun parseStreamProfile(value: String?): StreamProfile? = when (value?.trim()?.replace("-", "")?.replace("_", "")?.lowercase(Locale.US)) {
            "esportslan", "esports", "lowlatency", "competitive" -> StreamProfile.ESPORTS_LAN
            "qualitylan", "lanquality", "quality" -> StreamProfile.QUALITY_LAN
            "wanbalanced", "wan", "remote", "publicnetwork" -> StreamProfile.WAN_BALANCED
            "weaknetwork", "weak", "unstablenetwork", "poor" -> StreamProfile.WEAK_NETWORK
            "custom", "manual" -> StreamProfile.CUSTOM
            else -> null
        }

        /**
         * Precedence is a frame-pacing mode name, then a frame-pacing-mode name, then frame-pacing
         * read as a boolean, then the presence of no-frame-pacing, then an explicit vsync, then a
         * game-optimization toggle, and last the profile default.
         */
        private fun resolveFramePacing(
            args: Map<String, Any?>,
            gameOptimization: Boolean,
            default: FramePacing,
        ): FramePacing {
            parseFramePacing(stringArg(args, "frame-pacing"))?.let { return it }
            // When neither key holds a recognised mode name, control falls through to the boolean
            // and vsync rules below.
            parseFramePacing(stringArg(args, "frame-pacing-mode"))?.let { return it }
            // Computed before the frame-pacing presence checks but consulted only after them, so a
            // frame-pacing key always outranks vsync.
            val explicitVsync = resolveExplicitVsync(args)
            // A frame-pacing key whose value is not a mode name is read as a boolean: true gives
            // BALANCED, anything else gives MIN_LATENCY.
            if (args.containsKey("frame-pacing")) {
                return if (booleanArg(args, "frame-pacing", false)) {
                    FramePacing.BALANCED
                } else {
                    FramePacing.MIN_LATENCY
                }
            }
            // The key's presence alone selects MIN_LATENCY, whatever its value.
            if (args.containsKey("no-frame-pacing")) return FramePacing.MIN_LATENCY
            // Vsync on maps to BALANCED and vsync off maps to MIN_LATENCY.
            explicitVsync?.let { return if (it) FramePacing.BALANCED else FramePacing.MIN_LATENCY }
            // With a game-optimization toggle present, pacing follows the resolved flag, so
            // QUALITY_LAN with gameOptimization=true gets MIN_LATENCY. Without the toggle, the
            // profile's own framePacing is used.
            return if (hasBooleanToggleAny(args, listOf("game-optimization", "gameOptimization", "optimizeGameSettings"))) {
                defaultFramePacing(gameOptimization)
            } else {
                default
            }
        }

        /**
         * Unlike the other enum settings, a present but unusable codec value is an error rather
         * than a fallback to the base.
         */
        private fun resolveVideoCodec(
            args: Map<String, Any?>,
            defaultVideoCodec: VideoCodec,
        ): VideoCodec {
            // Only a missing key returns the profile's codec; any present value must parse.
            if (!hasAny(args, "video-codec", "videoCodec")) {
                return defaultVideoCodec
            }

            // A key that is present but yields no string from stringAny, for example a non-string
            // value, throws here.
            val videoCodecText = stringAny(args, "video-codec", "videoCodec")
                ?: throw IllegalArgumentException("video codec must be a string")
            return parseVideoCodec(videoCodecText)
                ?: throw IllegalArgumentException(
                    "video codec must be one of auto, H264/H.264/AVC, HEVC/H265/H.265, or AV1",
                )
        }

        /**
         * Returns null when neither vsync nor no-vsync is present, so the frame-pacing rules can
         * skip vsync entirely. Otherwise the result is booleanToggle's reading of "vsync" with a
         * default of true.
         */
        private fun resolveExplicitVsync(args: Map<String, Any?>): Boolean? =
            if (args.containsKey("vsync") || args.containsKey("no-vsync")) {
                booleanToggle(args, "vsync", true)
            } else {
                null
            }
    }
}
