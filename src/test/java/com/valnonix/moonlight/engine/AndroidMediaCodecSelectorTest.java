/*
 * Checks how the decoder selector filters and ranks the declared decoders for a 1080p60 stream.
 * The AVC decoders are a software and a hardware one at High level 5.1, plus a hardware one
 * limited to level 3.1. The HEVC decoders are two hardware ones, Main and Main10 HDR10. The test
 * also covers the macroblock-rate check behind the level filter. It confirms that a renderer
 * derives its supported video formats from the same decoder list.
 */
package com.valnonix.moonlight.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;
import com.limelight.nvstream.jni.MoonBridge;
import com.valnonix.moonlight.sdk.FramePacing;
import com.valnonix.moonlight.sdk.VideoDecoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMediaCodecSelectorTest {
  private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
  private static final String HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;

  @Test
  public void keepsTheDecodersThePreferenceAndStreamAllow() {
    DeviceDecoders.declareDecoder("c2.android.avc.decoder", AVC, false, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51);
    DeviceDecoders.declareDecoder("c2.small.avc.decoder", AVC, true, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel31);
    DeviceDecoders.declareH264Decoder();
    DeviceDecoders.declareDecoder("c2.device.hevc.decoder", HEVC, true, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51);
    DeviceDecoders.declareDecoder("c2.device.hevc10.decoder", HEVC, true, CodecProfileLevel.HEVCProfileMain10HDR10, CodecProfileLevel.HEVCMainTierLevel51);

    // Hardware first; the level 3.1 decoder cannot take 1080p60.
    assertEquals(List.of(DeviceDecoders.H264_DECODER, "c2.android.avc.decoder"), eligible(AVC, VideoDecoder.AUTO, false));
    // HARDWARE keeps only hardware decoders, and the level 3.1 one is still excluded.
    assertEquals(List.of(DeviceDecoders.H264_DECODER), eligible(AVC, VideoDecoder.HARDWARE, false));
    // SOFTWARE keeps only the software decoder.
    assertEquals(List.of("c2.android.avc.decoder"), eligible(AVC, VideoDecoder.SOFTWARE, false));
    // With HDR required, only the Main10 HDR10 decoder remains; the Main profile one is dropped.
    assertEquals(List.of("c2.device.hevc10.decoder"), eligible(HEVC, VideoDecoder.AUTO, true));
    // 1080p60 is 486000 macroblocks a second: level 4.2 (522240) decodes it, level 4 (245760) not.
    assertTrue(AndroidMediaCodecSelectorKt.decoderMeetsPerformanceTarget(null, 522240.0, false, 1920 * 1080 * 60));
    assertFalse(AndroidMediaCodecSelectorKt.decoderMeetsPerformanceTarget(null, 245760.0, true, 1920 * 1080 * 60));

    // A 1080p60 renderer reports H.264 together with HEVC Main and Main10, the formats the
    // declared decoders allow.
    AndroidSurfaceVideoRenderer renderer = new AndroidSurfaceVideoRenderer(
        new Surface(new SurfaceTexture(0)), VideoDecoder.AUTO, FramePacing.MIN_LATENCY, 1920, 1080, 60, 0L);
    assertEquals(MoonBridge.VIDEO_FORMAT_H264 | MoonBridge.VIDEO_FORMAT_H265 | MoonBridge.VIDEO_FORMAT_H265_MAIN10,
        renderer.getSupportedVideoFormats());
  }

  private static List<String> eligible(String mimeType, VideoDecoder preference, boolean requiresHdr) {
    List<String> names = new ArrayList<>();
    // The list keeps its order, so the assertions also check the ranking; the stream is fixed at
    // 1920x1080 and 60 fps.
    for (MediaCodecInfo info : AndroidMediaCodecSelector.INSTANCE.eligibleDecoderInfosForMime(mimeType, preference, 1920, 1080, 60, requiresHdr)) {
      names.add(info.getName());
    }
    return names;
  }
}
