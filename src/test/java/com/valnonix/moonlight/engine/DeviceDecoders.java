package com.valnonix.moonlight.engine;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's video decoders under Robolectric. declareH264Decoder() lists a hardware H.264
 * decoder that decodes what it is fed with jcodec (a buffer it cannot decode fails with
 * IllegalStateException, as MediaCodec does). With {@code @Config(shadows =
 * DeviceDecoders.RenderingCodec.class)} every decoded frame released for rendering is reported to
 * MediaCodec.OnFrameRenderedListener, as the platform reports frames shown on the surface; the
 * report is delivered on the codec's looper (the main looper: idle it while waiting).
 */
public final class DeviceDecoders {
  public static final String H264_DECODER = "c2.device.avc.decoder";

  private DeviceDecoders() {}

  public static void declareH264Decoder() {
    declareDecoder(H264_DECODER, MediaFormat.MIMETYPE_VIDEO_AVC, true, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51);
    ShadowMediaCodec.addDecoder(H264_DECODER, new ShadowMediaCodec.CodecConfig(1 << 20, 16, new JcodecH264()));
  }

  /** Lists a decoder for mimeType with one profile and level; it is created with the default pass-through codec. */
  public static void declareDecoder(String name, String mimeType, boolean hardware, int profile, int level) {
    CodecProfileLevel profileLevel = new CodecProfileLevel();
    profileLevel.profile = profile;
    profileLevel.level = level;
    MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(mimeType, 1920, 1080))
        .setProfileLevels(new CodecProfileLevel[] {profileLevel})
        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
        .build();
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware)
        .setIsSoftwareOnly(!hardware).setIsVendor(hardware).setCapabilities(capabilities).build());
  }

  /** Decodes each buffer; parameter sets are kept for the pictures that follow. */
  private static final class JcodecH264 implements ShadowMediaCodec.CodecConfig.Codec {
    private H264Decoder decoder;
    private byte[][] planes;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
      decoder = new H264Decoder();
      int width = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) & ~15;
      int height = (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) & ~15;
      planes = Picture.create(width, height, ColorSpace.YUV420J).getData();
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
      ByteBuffer data = ByteBuffer.allocate(in.remaining()).put(in);
      data.flip();
      Picture picture;
      try {
        picture = decoder.decodeFrame(data, planes);
      } catch (RuntimeException e) {
        throw new IllegalStateException("decoder error", e);
      }
      if (picture != null) {
        out.putInt(picture.getWidth()).putInt(picture.getHeight());
      }
    }
  }

  /** Reports each decoded frame released with render as rendered. */
  @Implements(MediaCodec.class)
  public static class RenderingCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
      boolean picture = hasPicture(index);
      super.releaseOutputBuffer(index, render);
      if (render && picture) {
        reportRendered(System.nanoTime());
      }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
      boolean picture = hasPicture(index);
      super.releaseOutputBuffer(index, renderTimestampNs);
      if (picture) {
        reportRendered(renderTimestampNs > 0 ? renderTimestampNs : System.nanoTime());
      }
    }

    private boolean hasPicture(int index) {
      ByteBuffer out = codec.getOutputBuffer(index);
      return out != null && out.limit() > 0;
    }

    private void reportRendered(long systemNanos) {
      Map<String, Object> frame = new HashMap<>();
      frame.put("0-media-time-us", 0L);
      frame.put("0-system-nano", systemNanos);
      // 3 is MediaCodec's frame-rendered event, as the native codec posts it.
      ReflectionHelpers.callInstanceMethod(codec, "postEventFromNative",
          from(int.class, 3), from(int.class, 0), from(int.class, 0), from(Object.class, frame));
    }
  }
}
