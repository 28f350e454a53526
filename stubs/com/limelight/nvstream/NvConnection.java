/*
 * Stands in for the client library's stream connection (com.limelight, not served by any
 * registry). start() launches or resumes the app on the stand-in host (StandInHost) over NvHTTP,
 * then, on its own thread, opens the host's stream session (TCP, StandInProtocol frames), sets up
 * and starts the video and audio renderers and hands them the host's video decode units and PCM
 * audio; the host's rumble, LED, motion-sensor and HDR requests and the session's end go to the
 * listener. The send* calls carry input events to the host. stop() ends the session and stops and
 * cleans up the renderers.
 */
package com.limelight.nvstream;

import com.limelight.nvstream.av.audio.AudioRenderer;
import com.limelight.nvstream.av.video.VideoDecoderRenderer;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.HostHttpResponseException;
import com.limelight.nvstream.http.LimelightCryptoProvider;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.jni.MoonBridge;
import com.valnonix.standin.StandInProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NvConnection {
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int QUEUED_VIDEO_UNITS_LIMIT = 120;
  private static final int QUEUED_AUDIO_FRAMES_LIMIT = 50;
  private static final long PING_INTERVAL_MS = 500;
  /** A smoothed round-trip time from this many ms on reports the connection as poor. */
  private static final int POOR_RTT_MS = 150;
  private static final long THREAD_JOIN_TIMEOUT_MS = 2000;

  private final ComputerDetails.AddressTuple address;
  private final int httpsPort;
  private final String uniqueId;
  private final StreamConfiguration config;
  private final LimelightCryptoProvider cryptoProvider;
  private final X509Certificate serverCert;

  private final Object lifecycleLock = new Object();
  private final Object sendLock = new Object();
  private final Object rttLock = new Object();
  private final List<Thread> threads = new CopyOnWriteArrayList<>();
  private final BlockingQueue<DecodeUnit> videoQueue = new ArrayBlockingQueue<>(QUEUED_VIDEO_UNITS_LIMIT);
  private final BlockingQueue<short[]> audioQueue = new ArrayBlockingQueue<>(QUEUED_AUDIO_FRAMES_LIMIT);
  private final AtomicInteger pendingVideoFrames = new AtomicInteger();
  private final AtomicInteger droppedVideoFrames = new AtomicInteger();
  private final Session session = new Session();

  private AudioRenderer audioRenderer;
  private VideoDecoderRenderer videoRenderer;
  private NvConnectionListener listener;
  private boolean startCalled;
  private volatile boolean stopped;
  /** Set by stop(): the session's end is then not reported to the listener. */
  private volatile boolean stopRequested;
  private final CountDownLatch tornDownLatch = new CountDownLatch(1);
  private boolean videoSetUp;
  private boolean videoStarted;
  private boolean audioSetUp;
  private boolean audioStarted;
  private volatile Socket socket;
  private DataInputStream in;
  private volatile DataOutputStream out;
  private boolean directSubmit;
  private volatile boolean waitingForIdr;
  private int lastFrameNumber;
  private int sampleRate;
  private int samplesPerFrame;
  private double smoothedRttMs = -1;
  private double rttVarianceMs;
  private int connectionStatus;

  private volatile int micPort;
  private volatile byte[] riKeyBytes;
  private volatile int riKeyId;
  private volatile int micSessionId;
  private volatile String micSalt;
  private volatile boolean micEnabled;

  public NvConnection(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                      StreamConfiguration config, LimelightCryptoProvider cryptoProvider,
                      X509Certificate serverCert) {
    this.address = address;
    this.httpsPort = httpsPort;
    this.uniqueId = uniqueId;
    this.config = config;
    this.cryptoProvider = cryptoProvider;
    this.serverCert = serverCert;
  }

  /** Returns at once; the session runs on its own thread and reports through the listener. */
  public void start(AudioRenderer audioRenderer, VideoDecoderRenderer videoDecoderRenderer, NvConnectionListener listener) {
    synchronized (lifecycleLock) {
      if (startCalled) throw new IllegalStateException("NvConnection already started");
      startCalled = true;
      this.audioRenderer = audioRenderer;
      this.videoRenderer = videoDecoderRenderer;
      this.listener = listener;
      if (stopped) return;
      startThread("NvConnection session", this::runSession);
    }
  }

  /** Ends the session; the renderers are stopped and cleaned up. No listener call follows. */
  public void stop() {
    stopRequested = true;
    send(StandInProtocol.BYE, new byte[0]);
    teardown();
  }

  public String getHostAddress() {
    return address.address;
  }

  public int getMicPort() {
    return micPort;
  }

  public byte[] getRiKeyBytes() {
    return riKeyBytes;
  }

  public int getRiKeyId() {
    return riKeyId;
  }

  public int getMicSessionId() {
    return micSessionId;
  }

  public String getMicSalt() {
    return micSalt;
  }

  public boolean getMicEnabled() {
    return micEnabled;
  }

  public void sendControllerInput(short controllerNumber, short activeGamepadMask, int buttonFlags,
                                  byte leftTrigger, byte rightTrigger, short leftStickX, short leftStickY,
                                  short rightStickX, short rightStickY) {
    sendInput(String.format(Locale.ROOT,
      "controller %d mask=0x%x buttons=0x%x lt=%d rt=%d ls=%d,%d rs=%d,%d", controllerNumber,
      activeGamepadMask, buttonFlags, leftTrigger & 0xFF, rightTrigger & 0xFF, leftStickX, leftStickY,
      rightStickX, rightStickY));
  }

  /** Returns 0 when sent, -1 without a session. */
  public int sendControllerArrivalEvent(byte controllerNumber, short activeGamepadMask, byte type,
                                        int supportedButtonFlags, short capabilities) {
    return sendInput(String.format(Locale.ROOT,
      "controller-arrival %d mask=0x%x type=%d buttons=0x%x capabilities=0x%x", controllerNumber,
      activeGamepadMask, type, supportedButtonFlags, capabilities)) ? 0 : -1;
  }

  /** Returns 0 when sent, -1 without a session. */
  public int sendControllerMotionEvent(byte controllerNumber, byte motionType, float x, float y, float z) {
    return sendInput(String.format(Locale.ROOT, "controller-motion %d type=%d x=%.3f y=%.3f z=%.3f",
      controllerNumber, motionType, x, y, z)) ? 0 : -1;
  }

  public void sendKeyboardInput(short keyMap, byte keyDirection, byte modifier, byte flags) {
    sendInput(String.format(Locale.ROOT, "keyboard key=0x%02x direction=%d modifiers=0x%x flags=0x%x",
      keyMap, keyDirection, modifier, flags));
  }

  public void sendUtf8Text(String text) {
    sendInput("text " + text);
  }

  public void sendMouseMove(short deltaX, short deltaY) {
    sendInput("mouse-move " + deltaX + " " + deltaY);
  }

  public void sendMousePosition(short x, short y, short referenceWidth, short referenceHeight) {
    sendInput("mouse-position " + x + " " + y + " of " + referenceWidth + "x" + referenceHeight);
  }

  public void sendMouseButtonDown(byte mouseButton) {
    sendInput("mouse-button-down " + mouseButton);
  }

  public void sendMouseButtonUp(byte mouseButton) {
    sendInput("mouse-button-up " + mouseButton);
  }

  public void sendMouseScroll(byte scrollClicks) {
    sendInput("mouse-scroll " + scrollClicks);
  }

  public void sendMouseHScroll(byte scrollClicks) {
    sendInput("mouse-hscroll " + scrollClicks);
  }

  public void sendMouseHighResScroll(short scrollAmount) {
    sendInput("mouse-highres-scroll " + scrollAmount);
  }

  public void sendMouseHighResHScroll(short scrollAmount) {
    sendInput("mouse-highres-hscroll " + scrollAmount);
  }

  private void runSession() {
    String stage = "launch";
    int portFlags = MoonBridge.PORT_FLAG_HTTP;
    try {
      listener.stageStarting(stage);
      NvHTTP http = new NvHTTP(address, httpsPort, uniqueId, serverCert, cryptoProvider);
      NvApp app = config.getApp();
      String runningApp = StandInProtocol.value(http.getServerInfo(true), "currentgame");
      boolean resume = config.getResumeExistingSession() && app != null
        && String.valueOf(app.getAppId()).equals(runningApp);
      Map<String, String> launch = http.launchApp(config, resume);
      micPort = parseInt(launch.get("micport"));
      riKeyBytes = launch.get("rikey") != null ? HexFormat.of().parseHex(launch.get("rikey")) : null;
      riKeyId = parseInt(launch.get("rikeyid"));
      micSessionId = parseInt(launch.get("micsession"));
      micSalt = launch.get("micsalt");
      micEnabled = "1".equals(launch.get("micenabled"));
      if (!completeStage(stage)) return;

      stage = "stream session";
      portFlags = MoonBridge.PORT_FLAG_SESSION;
      listener.stageStarting(stage);
      Socket connection = new Socket();
      socket = connection;
      if (stopped) return;
      connection.connect(new InetSocketAddress(address.address, parseInt(launch.get("sessionport"))), CONNECT_TIMEOUT_MS);
      connection.setTcpNoDelay(true);
      in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
      String sessionKey = launch.get("sessionkey");
      send(StandInProtocol.HELLO, StandInProtocol.payload(o -> o.writeUTF(sessionKey)));
      StandInProtocol.Frame startFrame = StandInProtocol.readFrame(in);
      if (startFrame.type() != StandInProtocol.START) throw new IOException("Host did not start the stream");
      DataInputStream start = startFrame.data();
      int videoFormat = start.readInt();
      int width = start.readInt();
      int height = start.readInt();
      int fps = start.readInt();
      int audioConfiguration = start.readInt();
      sampleRate = start.readInt();
      samplesPerFrame = start.readInt();
      if (!completeStage(stage)) return;

      portFlags = 0;
      stage = "video";
      listener.stageStarting(stage);
      synchronized (lifecycleLock) {
        if (stopped) return;
        videoSetUp = true;
        int result = videoRenderer.setup(videoFormat, width, height, fps);
        if (result != 0) throw new StageFailure(result);
        videoRenderer.start();
        videoStarted = true;
      }
      if (!completeStage(stage)) return;

      stage = "audio";
      listener.stageStarting(stage);
      synchronized (lifecycleLock) {
        if (stopped) return;
        audioSetUp = true;
        int result = audioRenderer.setup(audioConfiguration, sampleRate, samplesPerFrame);
        if (result != 0) throw new StageFailure(result);
        audioRenderer.start();
        audioStarted = true;
      }
      if (!completeStage(stage)) return;

      synchronized (lifecycleLock) {
        if (stopped) return;
        directSubmit = (videoRenderer.getCapabilities() & MoonBridge.CAPABILITY_DIRECT_SUBMIT) != 0;
        if (!directSubmit) startThread("NvConnection video", this::runVideoDecoder);
        startThread("NvConnection audio", this::runAudioPlayer);
        startThread("NvConnection ping", this::runPing);
        MoonBridge.setRunningSession(session);
      }
      send(StandInProtocol.READY, new byte[0]);
      listener.connectionStarted();
    } catch (Exception e) {
      int errorCode = e instanceof HostHttpResponseException
        ? ((HostHttpResponseException) e).getErrorCode()
        : e instanceof StageFailure ? ((StageFailure) e).errorCode : -1;
      if (teardown() && !stopRequested) listener.stageFailed(stage, portFlags, errorCode);
      return;
    }
    receive();
  }

  private boolean completeStage(String stage) {
    if (stopped) return false;
    listener.stageComplete(stage);
    return true;
  }

  private void receive() {
    int errorCode = -1;
    try {
      boolean terminated = false;
      while (!terminated && !stopped) {
        StandInProtocol.Frame frame = StandInProtocol.readFrame(in);
        DataInputStream data = frame.data();
        switch (frame.type()) {
          case StandInProtocol.VIDEO -> onVideo(frame.payload());
          case StandInProtocol.AUDIO -> onAudio(frame.payload());
          case StandInProtocol.PONG -> onPong(data.readLong());
          case StandInProtocol.RUMBLE -> listener.rumble(data.readShort(), data.readShort(), data.readShort());
          case StandInProtocol.LED ->
            listener.setControllerLED(data.readShort(), data.readByte(), data.readByte(), data.readByte());
          case StandInProtocol.MOTION -> listener.setMotionEventState(data.readShort(), data.readByte(), data.readShort());
          case StandInProtocol.HDR -> {
            boolean enabled = data.readBoolean();
            byte[] metadata = data.readAllBytes();
            listener.setHdrMode(enabled, metadata.length > 0 ? metadata : null);
          }
          case StandInProtocol.TERMINATE -> {
            errorCode = data.readInt();
            terminated = true;
          }
          default -> {
          }
        }
      }
    } catch (IOException e) {
      errorCode = -1;
    }
    if (teardown() && !stopRequested) listener.connectionTerminated(errorCode);
  }

  private void onVideo(byte[] payload) {
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    int bufferType = buffer.get();
    int frameNumber = buffer.getInt();
    int frameType = buffer.get();
    char hostLatency = buffer.getChar();
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    DecodeUnit unit = new DecodeUnit(data, bufferType, frameNumber, frameType, hostLatency, nowMs());
    boolean picture = bufferType == MoonBridge.BUFFER_TYPE_PICDATA;
    if (picture) {
      if (lastFrameNumber != 0 && frameNumber > lastFrameNumber + 1) {
        droppedVideoFrames.addAndGet(frameNumber - lastFrameNumber - 1);
      }
      lastFrameNumber = frameNumber;
    }
    if (directSubmit) {
      submit(unit);
    } else if (videoQueue.offer(unit)) {
      if (picture) pendingVideoFrames.incrementAndGet();
    } else {
      // The decoder fell behind: this frame is lost, so the next one the decoder sees is an IDR.
      if (picture) droppedVideoFrames.incrementAndGet();
      needIdr();
    }
  }

  private void submit(DecodeUnit unit) {
    if (waitingForIdr) {
      if (unit.frameType != MoonBridge.FRAME_TYPE_IDR) return;
      waitingForIdr = false;
    }
    int result = videoRenderer.submitDecodeUnit(unit.data, unit.data.length, unit.bufferType,
      unit.frameNumber, unit.frameType, unit.hostLatency, unit.receiveTimeMs, nowMs());
    if (result == MoonBridge.DR_NEED_IDR) needIdr();
  }

  private void needIdr() {
    if (waitingForIdr) return;
    waitingForIdr = true;
    session.requestIdrFrame();
  }

  private void runVideoDecoder() {
    try {
      while (!stopped) {
        DecodeUnit unit = videoQueue.take();
        if (unit.bufferType == MoonBridge.BUFFER_TYPE_PICDATA) pendingVideoFrames.decrementAndGet();
        submit(unit);
      }
    } catch (InterruptedException e) {
      // Stopped.
    }
  }

  /**
   * This stub receives raw 16-bit PCM and plays it as sent; in the client library the audio
   * arrives Opus-encoded, and the native layer decodes it before playDecodedAudio.
   */
  private void onAudio(byte[] payload) {
    short[] pcm = new short[payload.length / 2];
    ByteBuffer.wrap(payload).asShortBuffer().get(pcm);
    // When playback falls behind, the oldest audio is dropped.
    while (!audioQueue.offer(pcm)) audioQueue.poll();
  }

  private void runAudioPlayer() {
    try {
      while (!stopped) {
        short[] pcm = audioQueue.take();
        audioRenderer.playDecodedAudio(pcm);
      }
    } catch (InterruptedException e) {
      // Stopped.
    }
  }

  private void runPing() {
    try {
      while (!stopped) {
        long now = System.nanoTime();
        if (!send(StandInProtocol.PING, StandInProtocol.payload(o -> o.writeLong(now)))) return;
        Thread.sleep(PING_INTERVAL_MS);
      }
    } catch (InterruptedException e) {
      // Stopped.
    }
  }

  private void onPong(long sentNanos) {
    double sampleMs = (System.nanoTime() - sentNanos) / 1_000_000.0;
    int status;
    boolean changed;
    synchronized (rttLock) {
      if (smoothedRttMs < 0) {
        smoothedRttMs = sampleMs;
        rttVarianceMs = sampleMs / 2;
      } else {
        rttVarianceMs = 0.75 * rttVarianceMs + 0.25 * Math.abs(smoothedRttMs - sampleMs);
        smoothedRttMs = 0.875 * smoothedRttMs + 0.125 * sampleMs;
      }
      status = smoothedRttMs >= POOR_RTT_MS ? 1 : 0;
      changed = status != connectionStatus;
      connectionStatus = status;
    }
    if (changed && !stopped) listener.connectionStatusUpdate(status);
  }

  /**
   * In this stub each input event travels as one line of UTF-8 text in an INPUT frame on the TCP
   * session; the client library instead passes input to its native layer, which sends it to the
   * host as binary packets.
   */
  private boolean sendInput(String event) {
    return send(StandInProtocol.INPUT, StandInProtocol.payload(o -> o.write(event.getBytes(StandardCharsets.UTF_8))));
  }

  private boolean send(int type, byte[] payload) {
    synchronized (sendLock) {
      DataOutputStream stream = out;
      if (stream == null || stopped) return false;
      try {
        StandInProtocol.writeFrame(stream, type, payload);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  /**
   * Ends everything once; returns false when it had already been begun, after waiting for it to
   * finish unless called on one of the session's own threads.
   */
  private boolean teardown() {
    boolean begun;
    synchronized (lifecycleLock) {
      begun = stopped;
      stopped = true;
    }
    if (begun) {
      if (!threads.contains(Thread.currentThread())) awaitTeardown();
      return false;
    }
    MoonBridge.clearRunningSession(session);
    Socket connection = socket;
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
    for (Thread thread : threads) {
      if (thread == Thread.currentThread()) continue;
      thread.interrupt();
      try {
        thread.join(THREAD_JOIN_TIMEOUT_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    synchronized (lifecycleLock) {
      if (videoStarted) videoRenderer.stop();
      if (videoSetUp) videoRenderer.cleanup();
      if (audioStarted) audioRenderer.stop();
      if (audioSetUp) audioRenderer.cleanup();
      videoStarted = videoSetUp = audioStarted = audioSetUp = false;
    }
    videoQueue.clear();
    audioQueue.clear();
    pendingVideoFrames.set(0);
    tornDownLatch.countDown();
    return true;
  }

  private void awaitTeardown() {
    try {
      tornDownLatch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void startThread(String name, Runnable body) {
    Thread thread = new Thread(body, name);
    thread.setDaemon(true);
    threads.add(thread);
    thread.start();
  }

  private static int parseInt(String value) {
    return value != null ? Integer.parseInt(value) : 0;
  }

  private static long nowMs() {
    return System.nanoTime() / 1_000_000L;
  }

  private record DecodeUnit(byte[] data, int bufferType, int frameNumber, int frameType, char hostLatency,
                            long receiveTimeMs) {
  }

  private static final class StageFailure extends Exception {
    final int errorCode;

    StageFailure(int errorCode) {
      super("Stage failed with " + errorCode);
      this.errorCode = errorCode;
    }
  }

  /** What MoonBridge's static calls reach while this connection streams. */
  private final class Session implements MoonBridge.RunningSession {
    @Override
    public void requestIdrFrame() {
      send(StandInProtocol.IDR_REQUEST, new byte[0]);
    }

    @Override
    public long getEstimatedRttInfo() {
      synchronized (rttLock) {
        if (smoothedRttMs < 0) return -1L;
        return (Math.round(smoothedRttMs) << 32) | (Math.round(rttVarianceMs) & 0xFFFFFFFFL);
      }
    }

    @Override
    public int getNetworkDroppedVideoFrames() {
      return droppedVideoFrames.get();
    }

    @Override
    public int getPendingVideoFrames() {
      return pendingVideoFrames.get();
    }

    @Override
    public int getPendingAudioDuration() {
      return sampleRate > 0 ? audioQueue.size() * samplesPerFrame * 1000 / sampleRate : 0;
    }
  }
}
