/*
 * Stands in for the client library's app entry (com.limelight, not served by any registry): one
 * app of the streaming host's app list.
 */
package com.limelight.nvstream.http;

public class NvApp {
  private final String appName;
  private final int appId;
  private final boolean hdrSupported;

  public NvApp(String appName, int appId, boolean hdrSupported) {
    this.appName = appName;
    this.appId = appId;
    this.hdrSupported = hdrSupported;
  }

  public String getAppName() {
    return appName;
  }

  public int getAppId() {
    return appId;
  }

  public boolean isHdrSupported() {
    return hdrSupported;
  }

  @Override
  public String toString() {
    return appName + " (" + appId + ")";
  }
}
