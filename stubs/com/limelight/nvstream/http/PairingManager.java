/*
 * Stands in for the client library's pairing (com.limelight, not served by any registry). It sends
 * the PIN to the stand-in host as a salted SHA-256 and waits while a person types the PIN on the
 * host; when the host accepts it, the host's certificate comes back and is checked against the
 * certificate named in the server info.
 */
package com.limelight.nvstream.http;

import com.valnonix.standin.StandInProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

public class PairingManager {
  public enum PairState {
    NOT_PAIRED,
    PAIRED,
    PIN_WRONG,
    FAILED,
    ALREADY_IN_PROGRESS
  }

  private final NvHTTP http;
  private final LimelightCryptoProvider cryptoProvider;
  private X509Certificate pairedCert;

  public PairingManager(NvHTTP http, LimelightCryptoProvider cryptoProvider) {
    this.http = http;
    this.cryptoProvider = cryptoProvider;
  }

  public X509Certificate getPairedCert() {
    return pairedCert;
  }

  public PairState pair(String serverInfo, String pin) throws IOException, HostHttpResponseException {
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    String reply = http.request("pair", NvHTTP.PAIR_READ_TIMEOUT_MS,
      "salt", HexFormat.of().formatHex(salt),
      "pinhash", StandInProtocol.sha256Hex(salt, pin.getBytes(StandardCharsets.UTF_8)));
    if (!"1".equals(StandInProtocol.value(reply, "paired"))) {
      String reason = StandInProtocol.value(reply, "reason");
      if ("pin_wrong".equals(reason)) return PairState.PIN_WRONG;
      if ("in_progress".equals(reason)) return PairState.ALREADY_IN_PROGRESS;
      return PairState.FAILED;
    }
    X509Certificate cert;
    try {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(Base64.getDecoder().decode(StandInProtocol.value(reply, "cert"))));
    } catch (CertificateException | IllegalArgumentException | NullPointerException e) {
      return PairState.FAILED;
    }
    // The certificate must be the one the host named before pairing began.
    if (!NvHTTP.certFingerprint(cert).equalsIgnoreCase(String.valueOf(StandInProtocol.value(serverInfo, "certsha256")))) {
      return PairState.FAILED;
    }
    pairedCert = cert;
    return PairState.PAIRED;
  }
}
