/*
 * Lets the platform build the NvConnection for a stream. It takes the host address, HTTPS port,
 * client id, stream configuration, crypto provider and the server certificate used for the
 * session.
 */
package com.valnonix.moonlight.engine;

import com.limelight.nvstream.NvConnection;
import com.limelight.nvstream.StreamConfiguration;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.LimelightCryptoProvider;

import java.security.cert.X509Certificate;

public interface EngineConnectionFactory {
  NvConnection createConnection(
    ComputerDetails.AddressTuple address,
    int httpsPort,
    String uniqueId,
    StreamConfiguration config,
    LimelightCryptoProvider cryptoProvider,
    X509Certificate serverCert
  );
}
