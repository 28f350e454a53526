/*
 * Stands in for the client library's host error (com.limelight, not served by any registry): the
 * streaming host answered a request with an error status, kept here with the host's message.
 */
package com.limelight.nvstream.http;

public class HostHttpResponseException extends Exception {
  private final int errorCode;

  public HostHttpResponseException(int errorCode, String errorMsg) {
    super("Host returned error " + errorCode + ": " + errorMsg);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
