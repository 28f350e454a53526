/*
 * Stands in for the streaming host, the PC server the app streams a desktop or game from (these
 * machines have none). A plain program: it listens on this machine's loopback address, with its
 * port a command-line setting, and answers the com.limelight stand-ins in stubs/ over plain HTTP
 * (server info, pairing, app list, launch/resume, quit) and over a TCP stream session per launch
 * (StandInStream: an H.264 test picture made with jcodec, a short PCM tone, input events, IDR
 * requests). It prints what it does. Lines typed on its standard input (or passed to command())
 * are what a person at the host would do: type the pairing PIN, or make the game rumble a
 * controller, set its LED, ask for motion sensors, switch HDR, or end the stream.
 *
 *   --port N        HTTP port (default 47989; 0 picks a free port, printed)
 *   --name NAME     host name (default StandInHost)
 *   --uuid ID       unique id (default derived from the name)
 *   --apps A,B:hdr  app list (default Desktop); ":hdr" marks an HDR app
 *   --pin NNNN      the PIN a person types on the host when a client pairs; without it, pairing
 *                   waits for "pin NNNN" on standard input
 */
package com.valnonix.standin;

import com.limelight.nvstream.jni.MoonBridge;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imitates a game-streaming host for the com.limelight client code. One loopback HTTP server
 * answers serverinfo, pair, applist, launch/resume and quit. Each launch reply hands out a
 * one-time session key, which a TCP connection to the session socket must present in its HELLO
 * frame before a StandInStream serves it. Lines typed on standard input go through command() to
 * the current stream. The fields running and stream are guarded by the host's monitor, and close()
 * stops the servers and the stream only once.
 */
public final class StandInHost implements Closeable {
  /** The host's self-signed certificate (made once with openssl; its key was not kept). */
  private static final String CERT_PEM = """
    -----BEGIN CERTIFICATE-----
    MIIBmzCCAUGgAwIBAgIUKTufmJELSdAysyxP0Blwfqe028IwCgYIKoZIzj0EAwIw
    IjEgMB4GA1UEAwwXU3RhbmQtaW4gc3RyZWFtaW5nIGhvc3QwIBcNMjYxMjE2MTAx
    ODMxWhgPMjEyNjExMjIxMDE4MzFaMCIxIDAeBgNVBAMMF1N0YW5kLWluIHN0cmVh
    bWluZyBob3N0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/79sFvJ5OJd/UsR8
    ghP1Ro0GNJdLh7xbiyGExirmx7l75HOSzZ8AvJXgfGYAi9IWZtrCMg+q/ajAMhfg
    pjKHuKNTMFEwHQYDVR0OBBYEFETybQw6Q6qppSJJq1tDYNnTyIUvMB8GA1UdIwQY
    MBaAFETybQw6Q6qppSJJq1tDYNnTyIUvMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZI
    zj0EAwIDSAAwRQIgWT//OfXKPjoT/QTbe5RKnGJPhsWvBCdKDv2faPAaZ4ECIQC+
    8BQZxp+EVisHJIGwrBpK8+nxckMOYtX+v7nbueXiNQ==
    -----END CERTIFICATE-----
    """;
  private static final int DEFAULT_PORT = 47989;
  private static final long PIN_WAIT_SECONDS = 60;
  private static final int PRINTED_LINES_KEPT = 1000;
  private static final String COMMANDS = "commands: pin NNNN | rumble CONTROLLER LOW HIGH | "
    + "led CONTROLLER R G B | motion CONTROLLER TYPE RATE_HZ | hdr on|off | end [CODE] | exit";

  record App(int id, String name, boolean hdr) {
  }

  record StreamSetup(App app, int width, int height, int fps, int audioConfiguration) {
  }

  private record RunningApp(App app, String owner) {
  }

  private record Reply(int status, String body) {
  }

  private final String name;
  private final String uuid;
  private final String pin;
  private final List<App> apps = new ArrayList<>();
  private final X509Certificate cert;
  private final String certSha256;
  private final HttpServer http;
  private final ServerSocket sessionServer;
  private final DatagramSocket micSocket;
  private final SecureRandom random = new SecureRandom();
  private final Set<String> pairedClients = ConcurrentHashMap.newKeySet();
  private final AtomicBoolean pairingInProgress = new AtomicBoolean();
  private final BlockingQueue<String> typedPins = new LinkedBlockingQueue<>();
  private final Map<String, StreamSetup> pendingStreams = new ConcurrentHashMap<>();
  private final Deque<String> printed = new ArrayDeque<>();
  private final CountDownLatch closed = new CountDownLatch(1);
  private RunningApp running;
  private StandInStream stream;

  private StandInHost(Map<String, String> options) throws IOException {
    name = options.getOrDefault("name", "StandInHost");
    uuid = options.getOrDefault("uuid", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
    pin = options.get("pin");
    int id = 1;
    for (String app : options.getOrDefault("apps", "Desktop").split(",")) {
      if (app.isBlank()) continue;
      boolean hdr = app.endsWith(":hdr");
      apps.add(new App(id++, hdr ? app.substring(0, app.length() - 4).trim() : app.trim(), hdr));
    }
    try {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(CERT_PEM.getBytes(StandardCharsets.US_ASCII)));
      certSha256 = StandInProtocol.sha256Hex(cert.getEncoded());
    } catch (CertificateException e) {
      throw new IOException(e);
    }
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(options.getOrDefault("port", "" + DEFAULT_PORT))), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool(runnable -> daemon(runnable, "stand-in host http")));
    // Media and control travel as framed messages on one TCP connection, unlike a real host, which
    // sends video and audio as separate UDP streams.
    sessionServer = new ServerSocket(0, 4, loopback);
    micSocket = new DatagramSocket(0, loopback);
    http.start();
    daemon(this::acceptStreams, "stand-in host sessions").start();
    daemon(this::receiveMicrophone, "stand-in host microphone").start();
    print("host " + name + " (" + uuid + ") listening on " + loopback.getHostAddress() + ":" + port()
      + ", apps " + apps.stream().map(App::name).toList() + (pin != null ? ", pairing PIN " + pin : ""));
  }

  /** Starts a host with command-line arguments, e.g. start("--port", "0", "--pin", "1234"). */
  public static StandInHost start(String... args) throws IOException {
    Map<String, String> options = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("--") || i + 1 >= args.length) {
        throw new IllegalArgumentException("usage: [--port N] [--name NAME] [--uuid ID] [--apps A,B:hdr] [--pin NNNN]");
      }
      options.put(args[i].substring(2), args[++i]);
    }
    return new StandInHost(options);
  }

  public static void main(String[] args) throws Exception {
    StandInHost host = start(args);
    host.print(COMMANDS);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = input.readLine()) != null) {
      if (line.trim().equals("exit")) {
        host.close();
        return;
      }
      host.command(line);
    }
    // No more input (e.g. started in the background): keep serving.
    host.closed.await();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** The lines the host printed so far (the last 1000). */
  public List<String> printed() {
    synchronized (printed) {
      return new ArrayList<>(printed);
    }
  }

  /** Runs one line as typed on the host's standard input. */
  public void command(String line) {
    String[] words = line.trim().split("\\s+");
    try {
      switch (words[0]) {
        case "" -> {
        }
        case "pin" -> {
          if (!pairingInProgress.get()) {
            print("no pairing is waiting for a PIN");
          } else {
            typedPins.offer(words[1]);
          }
        }
        case "rumble" -> currentStream().rumble(s(words[1]), s(words[2]), s(words[3]));
        case "led" -> currentStream().led(s(words[1]), b(words[2]), b(words[3]), b(words[4]));
        case "motion" -> currentStream().motion(s(words[1]), b(words[2]), s(words[3]));
        case "hdr" -> currentStream().hdr(words[1].equals("on"));
        case "end" -> currentStream().terminate(words.length > 1 ? Integer.parseInt(words[1]) : 0);
        default -> print("unknown command: " + line.trim() + "; " + COMMANDS);
      }
    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
      print("bad command: " + line.trim() + "; " + COMMANDS);
    } catch (IllegalStateException e) {
      print(e.getMessage());
    }
  }

  @Override
  public void close() {
    if (closed.getCount() == 0) return;
    closed.countDown();
    http.stop(0);
    try {
      sessionServer.close();
    } catch (IOException e) {
      // Closing anyway.
    }
    micSocket.close();
    StandInStream current;
    synchronized (this) {
      current = stream;
    }
    if (current != null) current.close();
    print("host stopped");
  }

  void print(String line) {
    synchronized (printed) {
      printed.addLast(line);
      if (printed.size() > PRINTED_LINES_KEPT) printed.removeFirst();
    }
    System.out.println("[stand-in host] " + line);
  }

  synchronized void streamEnded(StandInStream ended) {
    if (stream == ended) stream = null;
  }

  private synchronized StandInStream currentStream() {
    if (stream == null) throw new IllegalStateException("no stream is running");
    return stream;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> query = new HashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      if (rawQuery != null) {
        for (String[] entry : StandInProtocol.parseQuery(rawQuery)) {
          query.put(entry[0], entry[1]);
        }
      }
      String client = query.getOrDefault("uniqueid", "");
      String command = exchange.getRequestURI().getPath().substring(1);
      Reply reply;
      try {
        reply = switch (command) {
          case "serverinfo" -> serverInfo(client);
          case "pair" -> pair(client, query);
          case "applist" -> appList(client);
          case "launch", "resume" -> launch(client, query);
          case "quit" -> quit(client);
          default -> error(404, "unknown request " + command);
        };
      } catch (RuntimeException | InterruptedException e) {
        print(command + " failed: " + e);
        reply = error(500, String.valueOf(e));
      }
      byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set(StandInProtocol.CERT_HEADER, certSha256);
      exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
      if (body.length > 0) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    } finally {
      exchange.close();
    }
  }

  private Reply serverInfo(String client) {
    int currentGame;
    synchronized (this) {
      currentGame = running != null ? running.app().id() : 0;
    }
    boolean paired = pairedClients.contains(client);
    print("server info for client " + client + (paired ? " (paired)" : " (not paired)"));
    // httpsport names this same plain-HTTP port, unlike a real host, whose HTTPS port is a
    // separate one.
    return ok("hostname", name, "uniqueid", uuid, "httpsport", port(), "pairstatus", paired ? 1 : 0,
      "currentgame", currentGame, "certsha256", certSha256);
  }

  /**
   * Pairing is one request, checked against the SHA-256 of salt and PIN and answered with the host
   * certificate. A real host pairs through several challenge and certificate-exchange requests.
   */
  private Reply pair(String client, Map<String, String> query) throws InterruptedException {
    String salt = query.get("salt");
    String pinHash = query.get("pinhash");
    if (salt == null || pinHash == null) return error(400, "salt and pinhash are needed");
    if (!pairingInProgress.compareAndSet(false, true)) {
      print("pair request from client " + client + " refused: another pairing is in progress");
      return ok("paired", 0, "reason", "in_progress");
    }
    try {
      String typed = pin;
      if (typed == null) {
        typedPins.clear();
        print("pair request from client " + client + ": type the PIN the client shows as: pin NNNN");
        typed = typedPins.poll(PIN_WAIT_SECONDS, TimeUnit.SECONDS);
        if (typed == null) {
          print("pairing with client " + client + " timed out: no PIN typed");
          return ok("paired", 0, "reason", "timeout");
        }
      }
      String expected = StandInProtocol.sha256Hex(HexFormat.of().parseHex(salt), typed.getBytes(StandardCharsets.UTF_8));
      if (!expected.equalsIgnoreCase(pinHash)) {
        print("pairing with client " + client + " failed: wrong PIN");
        return ok("paired", 0, "reason", "pin_wrong");
      }
      pairedClients.add(client);
      print("paired with client " + client);
      return ok("paired", 1, "cert", Base64.getEncoder().encodeToString(cert.getEncoded()));
    } catch (CertificateException e) {
      return error(500, e.toString());
    } finally {
      pairingInProgress.set(false);
    }
  }

  private Reply appList(String client) {
    if (!pairedClients.contains(client)) return error(401, "client " + client + " is not paired");
    List<Object> body = new ArrayList<>();
    for (App app : apps) {
      body.add("app");
      body.add(app.id() + "," + (app.hdr() ? 1 : 0) + "," + app.name());
    }
    print("app list for client " + client + ": " + apps.stream().map(App::name).toList());
    return ok(body.toArray());
  }

  private Reply launch(String client, Map<String, String> query) {
    if (!pairedClients.contains(client)) return error(401, "client " + client + " is not paired");
    int appId = number(query, "appid");
    App app = apps.stream().filter(candidate -> candidate.id() == appId).findFirst().orElse(null);
    if (app == null) return error(404, "no app with id " + appId);
    // Only H.264 is accepted here, while a real host can also stream HEVC or AV1 when the client's
    // format mask allows it.
    if ((number(query, "formats") & MoonBridge.VIDEO_FORMATS_MASK_H264) == 0) return error(400, "this host streams H.264 only");
    synchronized (this) {
      if (running != null && running.app().id() != appId) {
        return error(409, "another app is running: " + running.app().name());
      }
      Map<String, String> settings = new HashMap<>(query);
      settings.remove("uniqueid");
      print((running == null ? "launching " : "resuming ") + app.name() + " for client " + client + " " + settings);
      if (running == null) running = new RunningApp(app, client);
    }
    String sessionKey = hex(16);
    pendingStreams.put(sessionKey, new StreamSetup(app, Math.max(16, number(query, "width")),
      Math.max(16, number(query, "height")), Math.max(1, number(query, "fps")),
      Math.max(1, Math.min(8, number(query, "audio")))));
    boolean mic = number(query, "mic") == 1;
    List<Object> reply = new ArrayList<>(List.of("sessionport", sessionServer.getLocalPort(), "sessionkey", sessionKey,
      "micport", micSocket.getLocalPort(), "micenabled", mic ? 1 : 0, "rikey", hex(16), "rikeyid", random.nextInt()));
    if (mic) {
      reply.addAll(List.of("micsession", random.nextInt(Integer.MAX_VALUE - 1) + 1, "micsalt", hex(8)));
    }
    return ok(reply.toArray());
  }

  private Reply quit(String client) {
    if (!pairedClients.contains(client)) return error(401, "client " + client + " is not paired");
    StandInStream current;
    synchronized (this) {
      if (running == null) {
        print("quit from client " + client + ": nothing is running");
        return ok();
      }
      if (!running.owner().equals(client)) {
        print("quit from client " + client + " refused: " + running.app().name() + " was started by another client");
        return error(599, "not the requestor of the current stream");
      }
      print("quitting " + running.app().name());
      running = null;
      current = stream;
    }
    if (current != null) current.terminate(0);
    return ok();
  }

  private void acceptStreams() {
    while (closed.getCount() > 0) {
      try {
        Socket socket = sessionServer.accept();
        daemon(() -> openStream(socket), "stand-in host stream").start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void openStream(Socket socket) {
    try {
      socket.setTcpNoDelay(true);
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      StandInProtocol.Frame hello = StandInProtocol.readFrame(in);
      StreamSetup setup = hello.type() == StandInProtocol.HELLO ? pendingStreams.remove(hello.data().readUTF()) : null;
      if (setup == null) {
        print("stream connection without a launch refused");
        socket.close();
        return;
      }
      StandInStream opened = new StandInStream(this, socket, in, out, setup);
      StandInStream replaced;
      synchronized (this) {
        replaced = stream;
        stream = opened;
      }
      if (replaced != null) {
        print("a new stream replaces the running one");
        replaced.close();
      }
      opened.run();
    } catch (IOException e) {
      print("stream connection failed: " + e);
    }
  }

  private void receiveMicrophone() {
    byte[] buffer = new byte[2048];
    long packets = 0;
    while (closed.getCount() > 0) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        micSocket.receive(packet);
      } catch (IOException e) {
        return;
      }
      packets++;
      if (packets == 1 || packets % 500 == 0) {
        print("microphone: " + packets + " packet(s) received, last " + packet.getLength() + " bytes");
      }
    }
  }

  private String hex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }

  private static int number(Map<String, String> query, String key) {
    try {
      return Integer.parseInt(query.getOrDefault(key, "0"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static short s(String value) {
    return Short.parseShort(value);
  }

  private static byte b(String value) {
    return (byte) Integer.parseInt(value);
  }

  private static Reply ok(Object... keyValues) {
    return new Reply(200, StandInProtocol.body(keyValues));
  }

  private static Reply error(int status, String message) {
    return new Reply(status, StandInProtocol.body("message", message));
  }

  static Thread daemon(Runnable body, String name) {
    Thread thread = new Thread(body, name);
    thread.setDaemon(true);
    return thread;
  }
}
