/*
 * Stands in for the client library's HTTP client of the streaming host (com.limelight, not served
 * by any registry). It talks plain HTTP (java.net) to the AddressTuple's address and port, in the
 * protocol of the stand-in host (com.valnonix.standin.StandInHost): server info, pairing, app
 * list, launch/resume and quit. A host error becomes HostHttpResponseException. When a pinned
 * server certificate is given, each reply must name that certificate's SHA-256.
 */
package com.limelight.nvstream.http;

import com.limelight.nvstream.StreamConfiguration;
import com.valnonix.standin.StandInProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends each command as an HTTP GET to the address's host and port, with the uniqueid and the
 * command's parameters in the query, and turns any status other than 200 into
 * HostHttpResponseException carrying the host's message. With a pinned certificate, a reply whose
 * certificate header does not match that certificate's SHA-256 fails with IOException. Unlike the
 * client library, which sends app list, launch, resume and quit over HTTPS, this stub uses plain
 * HTTP for every request and uses httpsPort only when server info names no port.
 */
public class NvHTTP {
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 15000;
  /** Pairing waits while a person types the PIN on the host. */
  static final int PAIR_READ_TIMEOUT_MS = 75000;

  private final ComputerDetails.AddressTuple address;
  private final int httpsPort;
  private final String uniqueId;
  private final X509Certificate serverCert;
  private final LimelightCryptoProvider cryptoProvider;

  public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                X509Certificate serverCert, LimelightCryptoProvider cryptoProvider) {
    this.address = address;
    this.httpsPort = httpsPort;
    this.uniqueId = uniqueId;
    this.serverCert = serverCert;
    this.cryptoProvider = cryptoProvider;
  }

  public String getServerInfo(boolean likelyOnline) throws IOException, HostHttpResponseException {
    return request("serverinfo", likelyOnline ? READ_TIMEOUT_MS : CONNECT_TIMEOUT_MS);
  }

  public ComputerDetails getComputerDetails(boolean likelyOnline) throws IOException, HostHttpResponseException {
    String serverInfo = getServerInfo(likelyOnline);
    ComputerDetails details = new ComputerDetails();
    details.name = StandInProtocol.value(serverInfo, "hostname");
    details.uuid = StandInProtocol.value(serverInfo, "uniqueid");
    String port = StandInProtocol.value(serverInfo, "httpsport");
    details.httpsPort = port != null ? Integer.parseInt(port) : httpsPort;
    details.pairState = "1".equals(StandInProtocol.value(serverInfo, "pairstatus"))
      ? PairingManager.PairState.PAIRED
      : PairingManager.PairState.NOT_PAIRED;
    return details;
  }

  public PairingManager getPairingManager() {
    return new PairingManager(this, cryptoProvider);
  }

  public List<NvApp> getAppList() throws IOException, HostHttpResponseException {
    List<NvApp> apps = new ArrayList<>();
    for (String[] entry : StandInProtocol.parseBody(request("applist", READ_TIMEOUT_MS))) {
      if (!entry[0].equals("app")) continue;
      // "id,hdr,name": the name may hold commas itself.
      String[] parts = entry[1].split(",", 3);
      apps.add(new NvApp(parts[2], Integer.parseInt(parts[0]), "1".equals(parts[1])));
    }
    return apps;
  }

  public void quitApp() throws IOException, HostHttpResponseException {
    request("quit", READ_TIMEOUT_MS);
  }

  /**
   * Launches the configured app, or resumes it when it already runs; the reply holds the stream
   * session's port and key and the microphone settings.
   */
  public Map<String, String> launchApp(StreamConfiguration config, boolean resume) throws IOException, HostHttpResponseException {
    Map<String, String> reply = new HashMap<>();
    for (String[] entry : StandInProtocol.parseBody(
      request(resume ? "resume" : "launch", READ_TIMEOUT_MS, config.launchParameters()))) {
      reply.put(entry[0], entry[1]);
    }
    return reply;
  }

  String request(String command, int readTimeoutMs, Object... parameters) throws IOException, HostHttpResponseException {
    StringBuilder url = new StringBuilder("http://")
      .append(address)
      .append('/').append(command).append("?uniqueid=").append(encode(uniqueId))
      .append('&').append(StandInProtocol.query(parameters));
    HttpURLConnection connection = (HttpURLConnection) URI.create(url.toString()).toURL().openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(readTimeoutMs);
    try {
      int status = connection.getResponseCode();
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String body = stream != null ? readAll(stream) : "";
      if (status != HttpURLConnection.HTTP_OK) {
        String message = StandInProtocol.value(body, "message");
        throw new HostHttpResponseException(status, message != null ? message : connection.getResponseMessage());
      }
      if (serverCert != null) {
        String expected = certFingerprint(serverCert);
        if (!expected.equalsIgnoreCase(String.valueOf(connection.getHeaderField(StandInProtocol.CERT_HEADER)))) {
          throw new IOException("Host at " + address + " does not hold the pinned certificate");
        }
      }
      return body;
    } finally {
      connection.disconnect();
    }
  }

  static String certFingerprint(X509Certificate cert) throws IOException {
    try {
      return StandInProtocol.sha256Hex(cert.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new IOException(e);
    }
  }

  private static String encode(String value) {
    return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
  }

  private static String readAll(InputStream stream) throws IOException {
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }
}
