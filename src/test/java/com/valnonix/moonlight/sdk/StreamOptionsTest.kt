/*
 * Checks how StreamOptions.fromArgs turns command-line style arguments into stream settings, and
 * how MoonlightSdk refuses bad ones. Resolution can come from a preset name, a shorthand flag, a
 * width-by-height string or explicit width and height. The tests pin which of these sources wins
 * and how the default bitrate follows the chosen resolution. Keys with a no- prefix negate their
 * plain toggles. Each refused value must return INVALID_ARGUMENT with an exact message and must
 * leave the engine uncalled.
 */
package com.valnonix.moonlight.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamOptionsTest {
    @Test
    fun resolutionPresetsAndTheirPrecedence() {
        val preset = StreamOptions.fromArgs(mapOf("resolution-preset" to "1080p"))
        assertEquals(1920 to 1080, preset.width to preset.height)
        // Touching the resolution rescales the default bitrate to the new size.
        assertEquals(CliDefaults.defaultBitrateKbpsFor(1920, 1080, 60, yuv444 = false), preset.bitrateKbps)

        val flags = StreamOptions.fromArgs(mapOf("720" to "0", "4K" to true))
        assertEquals(3840 to 2160, flags.width to flags.height)

        // The resolution string beats the preset, and a capital X is accepted as its separator.
        val text = StreamOptions.fromArgs(mapOf("resolution" to "2560X1440", "resolution-preset" to "720p"))
        assertEquals(2560 to 1440, text.width to text.height)

        // Explicit width and height beat the resolution string, and a bitrate given as text is
        // parsed and kept instead of the formula value.
        val explicit = StreamOptions.fromArgs(mapOf("width" to 1600, "height" to 900, "resolution" to "4k", "bitrate" to "5000"))
        assertEquals(1600 to 900, explicit.width to explicit.height)
        assertEquals(5000, explicit.bitrateKbps)

        // A hand-set bitrate survives a preset change; the formula default is rescaled.
        assertEquals(7000, StreamOptions(bitrateKbps = 7000).withResolutionPreset(ResolutionPreset.FHD_1080P).bitrateKbps)
        // With no hand-set bitrate, applying the preset gives the same rescaled bitrate as parsing
        // "1080p" from arguments did above.
        assertEquals(preset.bitrateKbps, StreamOptions().withResolutionPreset(ResolutionPreset.FHD_1080P).bitrateKbps)
    }

    @Test
    fun noPrefixedTogglesNegateAndThePlainKeyWins() {
        // The wan profile supplies defaults such as minimum-latency frame pacing. no-vsync and
        // no-keep-awake turn their toggles off, whether given as true or as the text "true".
        // multi-controller stays on because the plain key wins over its no- form. no-yuv444 set to
        // false leaves yuv444 on.
        val options = StreamOptions.fromArgs(
            mapOf(
                "profile" to "wan",
                "no-vsync" to true,
                "no-keep-awake" to "true",
                "multi-controller" to true,
                "no-multi-controller" to true,
                "no-yuv444" to false,
            ),
        )
        assertFalse(options.vsync)
        assertEquals(FramePacing.MIN_LATENCY, options.framePacing)
        assertFalse(options.keepAwake)
        assertTrue(options.multiController)
        assertTrue(options.yuv444)
        // The mere presence of no-yuv444 recomputes WAN_BALANCED's fixed 15000 Kbps.
        assertEquals(CliDefaults.defaultBitrateKbpsFor(1920, 1080, 60, yuv444 = true), options.bitrateKbps)
    }

    @Test
    fun refusedValuesGiveInvalidArgumentWithoutStarting() {
        // FakeEngine records its calls, so an empty list at the end shows that every refusal came
        // before anything reached the engine.
        val engine = FakeEngine()
        val sdk = MoonlightSdk(engine)
        val refused = listOf(
            mapOf("resolution-preset" to "2k") to "Unsupported resolution preset: 2k",
            mapOf("width" to 1920) to "width and height must be provided together",
            mapOf("width" to "wide", "height" to 1080) to "width must be an integer",
            mapOf("resolution" to "1920x1080x2") to "resolution must be one of 720p, 1080p, 1440p, 4k, or use <width>x<height>",
            mapOf("video-codec" to "vp9") to "video codec must be one of auto, H264/H.264/AVC, HEVC/H265/H.265, or AV1",
            mapOf("width" to 1921, "height" to 1080) to "Width and height must be even values",
            mapOf("packet-size" to 512) to "Packet size must be at least 1024 bytes",
        )
        for ((args, message) in refused) {
            // host and app are added to each case so that the listed argument alone is at fault.
            val result = sdk.execute("stream", args + mapOf("host" to "127.0.0.1", "app" to "Desktop"))
            assertEquals(SdkErrorCode.INVALID_ARGUMENT, result.errorCode)
            assertEquals(message, result.message)
        }
        assertTrue(engine.calls.isEmpty())
    }
}
