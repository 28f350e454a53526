/*
 * Stands in for the client library's crypto provider type (com.limelight, not served by any
 * registry). The stand-in host speaks plain HTTP, so the provider is only handed through; the
 * engine supplies the implementation.
 */
package com.limelight.nvstream.http;

public interface LimelightCryptoProvider {
}
