/*
 * Checks the SPS patching of the H.264 codec config helper against a real SPS. jcodec encodes one
 * IDR frame, StandInStream splits it into host buffers, and the first buffer is the SPS with its
 * start code and NAL header. Patched units are parsed back with jcodec to read the fields the
 * helper rewrote. Patching keeps the five-byte prefix, can lower the level and adds
 * frame-buffering limits; the second helper also queues one High-profile replay of the SPS.
 */
package com.valnonix.moonlight.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnonix.standin.StandInStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidH264CodecConfigHelperTest {
  @Test
  public void patchesAJcodecSpsForTheDecoder() {
    byte[] sps = encodedSps(1280, 720); // Baseline, level 4.0, no VUI
    byte[] patched = new AndroidH264CodecConfigHelper(1280, 720, 60, false, true, true, true, false).patchSps(sps, sps.length);
    // The start code and NAL header come through unchanged; the rewrite starts after them.
    assertArrayEquals(Arrays.copyOf(sps, 5), Arrays.copyOf(patched, 5));
    SeqParameterSet parsed = parse(patched);
    // With this configuration, level_idc drops from the stream's 40 to 32.
    assertEquals(32, parsed.levelIdc);
    assertEquals(1, parsed.numRefFrames);
    assertEquals(1, parsed.vuiParams.bitstreamRestriction.maxDecFrameBuffering);
    assertEquals(0, parsed.vuiParams.bitstreamRestriction.numReorderFrames);
    assertFalse(parsed.constraintSet4Flag); // constrained High applies to High profile only

    // Reference frame invalidation keeps the stream's level.
    assertEquals(40, parse(new AndroidH264CodecConfigHelper(1280, 720, 60, true, true, false, false, false).patchSps(sps, sps.length)).levelIdc);
  }

  @Test
  public void theBaselineHackReplaysTheSpsOnceAsConstrainedHigh() {
    byte[] sps = encodedSps(160, 96);
    AndroidH264CodecConfigHelper helper = new AndroidH264CodecConfigHelper(160, 96, 30, false, true, true, true, false);
    // The patched SPS keeps profile_idc 66; the High-profile form is handed out only as the
    // replay.
    assertEquals(66, parse(helper.patchSps(sps, sps.length)).profileIdc);
    byte[] replay = helper.consumeReplaySps();
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(replay, 5));
    SeqParameterSet parsed = parse(replay);
    assertEquals(100, parsed.profileIdc);
    assertTrue(parsed.constraintSet4Flag && parsed.constraintSet5Flag);
    assertEquals(31, parsed.levelIdc);
    // The replay is consumed: a second call returns null.
    assertNull(helper.consumeReplaySps());
  }

  private static byte[] encodedSps(int width, int height) {
    ByteBuffer frame = H264Encoder.createH264Encoder()
        .encodeIDRFrame(Picture.create(width, height, ColorSpace.YUV420J), ByteBuffer.allocate(width * height * 3));
    return StandInStream.hostBuffers(frame, true).get(0).data();
  }

  private static SeqParameterSet parse(byte[] unit) {
    // Skips the four-byte start code and the one-byte NAL header so jcodec reads the SPS fields.
    return H264Utils.readSPS(ByteBuffer.wrap(unit, 5, unit.length - 5));
  }
}
