/*
 * Part of the stand-in streaming host (the PC server the app streams from, which these machines do
 * not have): the wire format that StandInHost and the com.limelight stand-ins in stubs/ both
 * speak. HTTP replies are "key=value" lines with URL-encoded values; a stream session is a TCP
 * connection carrying frames of [type: 1 byte][payload length: 4 bytes][payload].
 */
package com.valnonix.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class StandInProtocol {
  /** HTTP reply header naming the SHA-256 of the host's certificate (hex). */
  public static final String CERT_HEADER = "X-Host-Cert-Sha256";

  // Host to client.
  /** Ints: video format, width, height, frame rate, audio configuration, sample rate, samples per frame. */
  public static final int START = 1;
  /** Buffer type (byte), frame number (int), frame type (byte), host latency (char), Annex B data. */
  public static final int VIDEO = 2;
  /** Interleaved 16-bit PCM samples. */
  public static final int AUDIO = 3;
  /** The long of a PING, echoed. */
  public static final int PONG = 4;
  /** Shorts: controller, low-frequency motor, high-frequency motor. */
  public static final int RUMBLE = 5;
  /** Controller (short), red, green, blue (bytes). */
  public static final int LED = 6;
  /** Controller (short), motion type (byte), report rate in Hz (short). */
  public static final int MOTION = 7;
  /** Enabled (byte), then the HDR metadata bytes, if any. */
  public static final int HDR = 8;
  /** Error code (int); 0 is a normal end. */
  public static final int TERMINATE = 9;

  // Client to host.
  /** The session key of the launch reply (UTF). */
  public static final int HELLO = 20;
  /** The client's renderers are set up: the host may send media. */
  public static final int READY = 21;
  public static final int IDR_REQUEST = 22;
  /** A long the host echoes in a PONG. */
  public static final int PING = 23;
  /** One input event as a line of UTF-8 text. */
  public static final int INPUT = 24;
  /** The client leaves the session. */
  public static final int BYE = 25;

  private StandInProtocol() {
  }

  public interface PayloadWriter {
    void write(DataOutputStream out) throws IOException;
  }

  public static byte[] payload(PayloadWriter writer) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writer.write(new DataOutputStream(bytes));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /** Callers that share a stream between threads synchronize on it. */
  public static void writeFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
    out.writeByte(type);
    out.writeInt(payload.length);
    out.write(payload);
    out.flush();
  }

  public static Frame readFrame(DataInputStream in) throws IOException {
    int type = in.readUnsignedByte();
    byte[] payload = new byte[in.readInt()];
    in.readFully(payload);
    return new Frame(type, payload);
  }

  public record Frame(int type, byte[] payload) {
    public DataInputStream data() {
      return new DataInputStream(new ByteArrayInputStream(payload));
    }
  }

  /** Builds a reply body from key, value pairs. */
  public static String body(Object... keyValues) {
    return pairs('\n', keyValues);
  }

  /** Builds a URL query from key, value pairs. */
  public static String query(Object... keyValues) {
    return pairs('&', keyValues);
  }

  private static String pairs(char separator, Object... keyValues) {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      body.append(keyValues[i]).append('=')
        .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), StandardCharsets.UTF_8)).append(separator);
    }
    return body.toString();
  }

  /** The key, value pairs of a reply body, in order; a key may repeat. */
  public static List<String[]> parseBody(String body) {
    return parsePairs(body, "\n");
  }

  /** The key, value pairs of a URL query, in order. */
  public static List<String[]> parseQuery(String query) {
    return parsePairs(query, "&");
  }

  private static List<String[]> parsePairs(String body, String separator) {
    List<String[]> entries = new ArrayList<>();
    for (String line : body.split(separator)) {
      int equals = line.indexOf('=');
      if (equals > 0) {
        entries.add(new String[] {
          line.substring(0, equals), URLDecoder.decode(line.substring(equals + 1).trim(), StandardCharsets.UTF_8)
        });
      }
    }
    return entries;
  }

  /** The first value of the key in a reply body, or null. */
  public static String value(String body, String key) {
    for (String[] entry : parseBody(body)) {
      if (entry[0].equals(key)) return entry[1];
    }
    return null;
  }

  public static String sha256Hex(byte[]... parts) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (byte[] part : parts) digest.update(part);
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
