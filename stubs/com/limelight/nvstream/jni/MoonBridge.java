/*
 * Stands in for the client library's native streaming engine bridge (com.limelight, not served by
 * any registry), in plain Java: its constants, and static calls that reach the stream session
 * NvConnection is running (IDR request, round-trip time, dropped and pending media).
 */
package com.limelight.nvstream.jni;

public final class MoonBridge {
  public static final int VIDEO_FORMAT_H264 = 0x0001;
  public static final int VIDEO_FORMAT_H265 = 0x0100;
  public static final int VIDEO_FORMAT_H265_MAIN10 = 0x0200;
  public static final int VIDEO_FORMAT_AV1_MAIN8 = 0x1000;
  public static final int VIDEO_FORMAT_AV1_MAIN10 = 0x2000;
  public static final int VIDEO_FORMATS_MASK_H264 = 0x000F;
  public static final int VIDEO_FORMATS_MASK_H265 = 0x0F00;

  public static final int BUFFER_TYPE_PICDATA = 0;
  public static final int BUFFER_TYPE_SPS = 1;
  public static final int BUFFER_TYPE_PPS = 2;
  public static final int BUFFER_TYPE_VPS = 3;

  public static final int FRAME_TYPE_PFRAME = 0;
  public static final int FRAME_TYPE_IDR = 1;

  /** The renderer takes decode units on the receive thread, with no queue before it. */
  public static final int CAPABILITY_DIRECT_SUBMIT = 0x1;

  public static final int DR_OK = 0;
  public static final int DR_NEED_IDR = -1;

  /** Each value is the configuration's channel count. */
  public static final int AUDIO_CONFIGURATION_STEREO = 2;
  public static final int AUDIO_CONFIGURATION_51_SURROUND = 6;
  public static final int AUDIO_CONFIGURATION_71_SURROUND = 8;

  public static final byte LI_CTYPE_UNKNOWN = 0x00;
  public static final byte LI_CTYPE_XBOX = 0x01;
  public static final byte LI_CTYPE_PS = 0x02;
  public static final byte LI_CTYPE_NINTENDO = 0x03;

  public static final byte LI_MOTION_TYPE_ACCEL = 0x01;
  public static final byte LI_MOTION_TYPE_GYRO = 0x02;

  /** Port flags of NvConnectionListener.stageFailed. */
  public static final int PORT_FLAG_HTTP = 0x1;
  public static final int PORT_FLAG_SESSION = 0x2;

  private static volatile RunningSession runningSession;

  private MoonBridge() {
  }

  /** The slice count the decoder prefers, in the top byte of the capabilities. */
  public static int CAPABILITY_SLICES_PER_FRAME(byte slices) {
    return (slices & 0xFF) << 24;
  }

  /** What the running NvConnection session answers for these static calls. */
  public interface RunningSession {
    void requestIdrFrame();

    long getEstimatedRttInfo();

    int getNetworkDroppedVideoFrames();

    int getPendingVideoFrames();

    int getPendingAudioDuration();
  }

  public static synchronized void setRunningSession(RunningSession session) {
    runningSession = session;
  }

  /** Clears the running session if it is still the given one. */
  public static synchronized void clearRunningSession(RunningSession session) {
    if (runningSession == session) runningSession = null;
  }

  public static void requestIdrFrame() {
    RunningSession session = runningSession;
    if (session != null) session.requestIdrFrame();
  }

  /** High 32 bits: smoothed round-trip time in ms; low 32 bits: its variance; negative: none. */
  public static long getEstimatedRttInfo() {
    RunningSession session = runningSession;
    return session != null ? session.getEstimatedRttInfo() : -1L;
  }

  public static int getNetworkDroppedVideoFrames() {
    RunningSession session = runningSession;
    return session != null ? session.getNetworkDroppedVideoFrames() : 0;
  }

  public static int getPendingVideoFrames() {
    RunningSession session = runningSession;
    return session != null ? session.getPendingVideoFrames() : 0;
  }

  /** Milliseconds of audio received and not yet played. */
  public static int getPendingAudioDuration() {
    RunningSession session = runningSession;
    return session != null ? session.getPendingAudioDuration() : 0;
  }

  public static String stringifyPortFlags(int portFlags, String separator) {
    StringBuilder out = new StringBuilder();
    if ((portFlags & PORT_FLAG_HTTP) != 0) out.append("TCP host HTTP port");
    if ((portFlags & PORT_FLAG_SESSION) != 0) {
      if (out.length() > 0) out.append(separator);
      out.append("TCP stream session port");
    }
    return out.toString();
  }

  /** By USB vendor id: Microsoft, Sony, Nintendo; anything else is unknown. */
  public static byte guessControllerType(int vendorId, int productId) {
    switch (vendorId) {
      case 0x045E:
        return LI_CTYPE_XBOX;
      case 0x054C:
        return LI_CTYPE_PS;
      case 0x057E:
        return LI_CTYPE_NINTENDO;
      default:
        return LI_CTYPE_UNKNOWN;
    }
  }
}
