/*
 * Stands in for the client library's host record (com.limelight, not served by any registry):
 * what is known about one streaming host, with its addresses as AddressTuple values.
 */
package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;
import java.util.Objects;

public class ComputerDetails {
  public String uuid;
  public String name;
  public PairingManager.PairState pairState;
  public int httpsPort;
  public AddressTuple localAddress;
  public AddressTuple remoteAddress;
  public AddressTuple ipv6Address;
  public AddressTuple manualAddress;
  public AddressTuple activeAddress;
  public X509Certificate serverCert;

  /** Takes over what the other record knows; values it lacks (null or 0) are kept from this one. */
  public void update(ComputerDetails details) {
    if (details.uuid != null) uuid = details.uuid;
    if (details.name != null) name = details.name;
    if (details.pairState != null) pairState = details.pairState;
    if (details.httpsPort != 0) httpsPort = details.httpsPort;
    if (details.localAddress != null) localAddress = details.localAddress;
    if (details.remoteAddress != null) remoteAddress = details.remoteAddress;
    if (details.ipv6Address != null) ipv6Address = details.ipv6Address;
    if (details.manualAddress != null) manualAddress = details.manualAddress;
    if (details.activeAddress != null) activeAddress = details.activeAddress;
    if (details.serverCert != null) serverCert = details.serverCert;
  }

  @Override
  public String toString() {
    return name + " [" + uuid + "] " + activeAddress + " " + pairState;
  }

  /** A host address and port; equal when both are equal. */
  public static class AddressTuple {
    public String address;
    public int port;

    public AddressTuple(String address, int port) {
      this.address = address;
      this.port = port;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof AddressTuple)) return false;
      AddressTuple that = (AddressTuple) other;
      return port == that.port && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
      return Objects.hash(address, port);
    }

    @Override
    public String toString() {
      return (address != null && address.indexOf(':') >= 0 ? "[" + address + "]" : address) + ":" + port;
    }
  }
}
