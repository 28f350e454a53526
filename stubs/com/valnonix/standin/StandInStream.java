/*
 * Part of the stand-in streaming host (StandInHost): one stream session on its TCP connection.
 * It encodes a plain test picture (colour bars) once, with jcodec's H264Encoder at the session's
 * size, as a short group of an IDR and P frames, and sends the group over and over at the
 * session's frame rate (SPS, PPS and picture data as separate buffers), starting again at the IDR
 * when the client asks for one. It sends a one-second 440 Hz PCM tone, prints each input event
 * the client sends, answers pings, and sends the host's rumble, LED, motion-sensor and HDR
 * requests and the stream's end.
 */
package com.valnonix.standin;

import com.limelight.nvstream.jni.MoonBridge;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StandInStream {
  private static final int GROUP_OF_PICTURES = 3;
  private static final int SAMPLE_RATE = 48000;
  private static final int SAMPLES_PER_FRAME = 960;
  private static final int TONE_FRAMES = SAMPLE_RATE / SAMPLES_PER_FRAME;
  private static final double TONE_HZ = 440;
  /** RGB of the bars: white, yellow, cyan, green, magenta, red, blue, black. */
  private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

  public record Buffer(int bufferType, int frameType, byte[] data) {
  }

  private final StandInHost host;
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final StandInHost.StreamSetup setup;
  private final ScheduledExecutorService scheduler;
  private final AtomicBoolean idrRequested = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();
  private List<List<Buffer>> frames;
  private int framePosition;
  private int frameNumber;
  private int toneFramesSent;
  private volatile ScheduledFuture<?> tone;

  StandInStream(StandInHost host, Socket socket, DataInputStream in, DataOutputStream out, StandInHost.StreamSetup setup) {
    this.host = host;
    this.socket = socket;
    this.in = in;
    this.out = out;
    this.setup = setup;
    this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> StandInHost.daemon(runnable, "stand-in host media"));
  }

  /** Serves the session on the calling thread until it ends. */
  void run() {
    host.print("stream of " + setup.app().name() + " opened: " + setup.width() + "x" + setup.height()
      + "@" + setup.fps() + " H.264, " + setup.audioConfiguration() + " audio channels");
    try {
      send(StandInProtocol.START, StandInProtocol.payload(o -> {
        o.writeInt(MoonBridge.VIDEO_FORMAT_H264);
        o.writeInt(setup.width());
        o.writeInt(setup.height());
        o.writeInt(setup.fps());
        o.writeInt(setup.audioConfiguration());
        o.writeInt(SAMPLE_RATE);
        o.writeInt(SAMPLES_PER_FRAME);
      }));
      // Encoding runs on the media thread while the client sets up its decoders; the frame ticks
      // queued after READY run behind it.
      scheduler.execute(this::encode);
      while (!closed.get()) {
        StandInProtocol.Frame frame = StandInProtocol.readFrame(in);
        switch (frame.type()) {
          case StandInProtocol.READY -> {
            host.print("client ready: sending video and a tone");
            scheduler.scheduleAtFixedRate(this::sendFrame, 0, 1_000_000_000L / setup.fps(), TimeUnit.NANOSECONDS);
            tone = scheduler.scheduleAtFixedRate(this::sendTone, 0, SAMPLES_PER_FRAME * 1000L / SAMPLE_RATE, TimeUnit.MILLISECONDS);
          }
          case StandInProtocol.IDR_REQUEST -> {
            idrRequested.set(true);
            host.print("IDR frame requested");
          }
          case StandInProtocol.PING -> send(StandInProtocol.PONG, frame.payload());
          case StandInProtocol.INPUT -> host.print("input " + new String(frame.payload(), StandardCharsets.UTF_8));
          case StandInProtocol.BYE -> {
            host.print("client left the stream");
            return;
          }
          default -> host.print("unknown stream message " + frame.type());
        }
      }
    } catch (EOFException e) {
      if (!closed.get()) host.print("the client closed the stream connection");
    } catch (IOException e) {
      if (!closed.get()) host.print("stream connection lost: " + e);
    } finally {
      close();
    }
  }

  void rumble(short controller, short lowFrequency, short highFrequency) {
    host.print("rumble controller " + controller + " low " + lowFrequency + " high " + highFrequency);
    sendOrClose(StandInProtocol.RUMBLE, StandInProtocol.payload(o -> {
      o.writeShort(controller);
      o.writeShort(lowFrequency);
      o.writeShort(highFrequency);
    }));
  }

  void led(short controller, byte red, byte green, byte blue) {
    host.print("LED of controller " + controller + " to " + (red & 0xFF) + "," + (green & 0xFF) + "," + (blue & 0xFF));
    sendOrClose(StandInProtocol.LED, StandInProtocol.payload(o -> {
      o.writeShort(controller);
      o.writeByte(red);
      o.writeByte(green);
      o.writeByte(blue);
    }));
  }

  void motion(short controller, byte motionType, short reportRateHz) {
    host.print("motion sensor " + motionType + " of controller " + controller + " at " + reportRateHz + " Hz");
    sendOrClose(StandInProtocol.MOTION, StandInProtocol.payload(o -> {
      o.writeShort(controller);
      o.writeByte(motionType);
      o.writeShort(reportRateHz);
    }));
  }

  /** On: HDR10 static metadata for BT.2020 primaries, D65 white, 1000 nits peak. */
  void hdr(boolean enabled) {
    host.print("HDR " + (enabled ? "on" : "off"));
    sendOrClose(StandInProtocol.HDR, StandInProtocol.payload(o -> {
      o.writeBoolean(enabled);
      if (enabled) {
        // Little-endian 16-bit values: R, G, B and white point x/y in 0.00002 units, then max and
        // min mastering luminance (nits, 0.0001 nits), max content and max frame-average light.
        int[] metadata = {35400, 14600, 8500, 39850, 6550, 2300, 15635, 16450, 1000, 50, 1000, 400};
        for (int value : metadata) {
          o.writeByte(value & 0xFF);
          o.writeByte(value >> 8);
        }
      }
    }));
  }

  void terminate(int errorCode) {
    host.print("ending the stream with code " + errorCode);
    sendOrClose(StandInProtocol.TERMINATE, StandInProtocol.payload(o -> o.writeInt(errorCode)));
    close();
  }

  void close() {
    if (!closed.compareAndSet(false, true)) return;
    scheduler.shutdownNow();
    try {
      socket.close();
    } catch (IOException e) {
      // Closing anyway.
    }
    host.streamEnded(this);
    host.print("stream of " + setup.app().name() + " closed after " + frameNumber + " frames");
  }

  private void encode() {
    try {
      encodeFrames();
    } catch (RuntimeException e) {
      host.print("encoding the test picture failed: " + e);
      terminate(-1);
    }
  }

  private void encodeFrames() {
    long started = System.nanoTime();
    Picture picture = testPicture(setup.width(), setup.height());
    H264Encoder encoder = H264Encoder.createH264Encoder();
    encoder.setKeyInterval(GROUP_OF_PICTURES);
    // The picture does not move, so there is no motion to search for.
    encoder.setMotionSearchRange(0);
    List<List<Buffer>> encoded = new ArrayList<>();
    for (int i = 0; i < GROUP_OF_PICTURES; i++) {
      if (closed.get()) return;
      ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
      encoded.add(hostBuffers(data, i == 0));
    }
    frames = encoded;
    host.print("test picture encoded in " + (System.nanoTime() - started) / 1_000_000 + " ms: IDR "
      + size(encoded.get(0)) + " bytes, P " + size(encoded.get(1)) + " bytes");
  }

  /** The NAL units of one encoded frame as a host sends them: each with a start code and its buffer type. */
  public static List<Buffer> hostBuffers(ByteBuffer frame, boolean idr) {
    int frameType = idr ? MoonBridge.FRAME_TYPE_IDR : MoonBridge.FRAME_TYPE_PFRAME;
    List<Buffer> buffers = new ArrayList<>();
    for (ByteBuffer nal : H264Utils.splitFrame(frame)) {
      byte[] unit = new byte[4 + nal.remaining()];
      unit[3] = 1;
      nal.duplicate().get(unit, 4, nal.remaining());
      int nalType = unit[4] & 0x1F;
      int bufferType = nalType == 7 ? MoonBridge.BUFFER_TYPE_SPS
        : nalType == 8 ? MoonBridge.BUFFER_TYPE_PPS : MoonBridge.BUFFER_TYPE_PICDATA;
      // The encoder repeats SPS and PPS in every frame; a host sends them with IDR frames only.
      if (bufferType != MoonBridge.BUFFER_TYPE_PICDATA && !idr) continue;
      buffers.add(new Buffer(bufferType, frameType, unit));
    }
    return buffers;
  }

  private void sendFrame() {
    long started = System.nanoTime();
    if (idrRequested.getAndSet(false)) framePosition = 0;
    List<Buffer> buffers = frames.get(framePosition);
    framePosition = (framePosition + 1) % frames.size();
    int number = ++frameNumber;
    for (Buffer buffer : buffers) {
      // Host processing time in milliseconds, as the renderer reads it.
      char latency = (char) Math.min(0xFFFF, (System.nanoTime() - started) / 1_000_000);
      sendOrClose(StandInProtocol.VIDEO, StandInProtocol.payload(o -> {
        o.writeByte(buffer.bufferType());
        o.writeInt(number);
        o.writeByte(buffer.frameType());
        o.writeChar(latency);
        o.write(buffer.data());
      }));
    }
  }

  private void sendTone() {
    if (toneFramesSent >= TONE_FRAMES) {
      tone.cancel(false);
      host.print("tone sent");
      return;
    }
    int channels = setup.audioConfiguration();
    ByteBuffer pcm = ByteBuffer.allocate(SAMPLES_PER_FRAME * channels * 2);
    for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
      double time = (toneFramesSent * SAMPLES_PER_FRAME + i) / (double) SAMPLE_RATE;
      short sample = (short) (Math.sin(2 * Math.PI * TONE_HZ * time) * 8000);
      for (int channel = 0; channel < channels; channel++) pcm.putShort(sample);
    }
    toneFramesSent++;
    sendOrClose(StandInProtocol.AUDIO, pcm.array());
  }

  private void sendOrClose(int type, byte[] payload) {
    try {
      send(type, payload);
    } catch (IOException e) {
      close();
    }
  }

  private void send(int type, byte[] payload) throws IOException {
    synchronized (out) {
      StandInProtocol.writeFrame(out, type, payload);
    }
  }

  /** Vertical colour bars, full-range YUV 4:2:0. */
  private static Picture testPicture(int width, int height) {
    Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
    for (int plane = 0; plane < 3; plane++) {
      byte[] data = picture.getPlaneData(plane);
      int planeWidth = picture.getPlaneWidth(plane);
      int planeHeight = picture.getPlaneHeight(plane);
      for (int x = 0; x < planeWidth; x++) {
        int rgb = BARS[x * BARS.length / planeWidth];
        int r = rgb >> 16;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        double value = plane == 0 ? 0.299 * r + 0.587 * g + 0.114 * b
          : plane == 1 ? -0.1687 * r - 0.3313 * g + 0.5 * b + 128
          : 0.5 * r - 0.4187 * g - 0.0813 * b + 128;
        // jcodec keeps 8-bit samples shifted down by 128.
        byte sample = (byte) (Math.max(0, Math.min(255, (int) Math.round(value))) - 128);
        for (int y = 0; y < planeHeight; y++) data[y * planeWidth + x] = sample;
      }
    }
    return picture;
  }

  private static int size(List<Buffer> buffers) {
    return buffers.stream().mapToInt(buffer -> buffer.data().length).sum();
  }
}
