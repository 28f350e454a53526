/*
 * Lets the platform supply the LimelightCryptoProvider used for host communication.
 */
package com.valnonix.moonlight.engine;

import com.limelight.nvstream.http.LimelightCryptoProvider;

public interface EngineCryptoProviderFactory {
  LimelightCryptoProvider createCryptoProvider();
}
