/*
 * Stands in for the client library's stream settings (com.limelight, not served by any registry):
 * built with a Builder and sent to the streaming host with the launch or resume request.
 */
package com.limelight.nvstream;

import com.limelight.nvstream.http.NvApp;

/**
 * Gathers stream settings through Builder, which writes straight into one private instance and
 * hands that same object back from build(), so setter calls made after build() still change the
 * configuration already built. launchParameters flattens the settings into alternating key and
 * value entries, booleans as 1 or 0 and a missing app as id 0, for NvHTTP's launch or resume
 * request.
 */
public class StreamConfiguration {
  private NvApp app;
  private int width = 1280;
  private int height = 720;
  private int launchRefreshRate = 60;
  private int refreshRate = 60;
  private int clientRefreshRateX100;
  private int bitrate = 10000;
  private boolean resumeExistingSession;
  private boolean enableSops;
  private boolean localAudioPlayback;
  private int maxPacketSize = 1392;
  private int remoteConfiguration;
  private int supportedVideoFormats = 1;
  private int attachedGamepadMask;
  private int audioConfiguration = 2;
  private int colorSpace;
  private int colorRange;
  private boolean persistGamepadsAfterDisconnect;
  private boolean micUplink;
  private int micBitrate;
  private int micChannels;
  private boolean virtualDisplay;

  private StreamConfiguration() {
  }

  public NvApp getApp() {
    return app;
  }

  public boolean getResumeExistingSession() {
    return resumeExistingSession;
  }

  /** Key, value pairs as the host's launch request takes them. */
  public Object[] launchParameters() {
    return new Object[] {
      "appid", app != null ? app.getAppId() : 0,
      "width", width, "height", height, "fps", refreshRate, "launchfps", launchRefreshRate,
      "clientrefreshx100", clientRefreshRateX100, "bitrate", bitrate, "formats", supportedVideoFormats,
      "audio", audioConfiguration, "localaudio", localAudioPlayback ? 1 : 0, "sops", enableSops ? 1 : 0,
      "packetsize", maxPacketSize, "remote", remoteConfiguration, "gamepadmask", attachedGamepadMask,
      "persistgamepads", persistGamepadsAfterDisconnect ? 1 : 0, "colorspace", colorSpace,
      "colorrange", colorRange, "mic", micUplink ? 1 : 0, "micbitrate", micBitrate,
      "micchannels", micChannels, "virtualdisplay", virtualDisplay ? 1 : 0
    };
  }

  public static class Builder {
    private final StreamConfiguration config = new StreamConfiguration();

    public Builder setResolution(int width, int height) {
      config.width = width;
      config.height = height;
      return this;
    }

    public Builder setLaunchRefreshRate(int refreshRate) {
      config.launchRefreshRate = refreshRate;
      return this;
    }

    public Builder setRefreshRate(int refreshRate) {
      config.refreshRate = refreshRate;
      return this;
    }

    public Builder setClientRefreshRateX100(int refreshRateX100) {
      config.clientRefreshRateX100 = refreshRateX100;
      return this;
    }

    public Builder setApp(NvApp app) {
      config.app = app;
      return this;
    }

    public Builder setBitrate(int bitrateKbps) {
      config.bitrate = bitrateKbps;
      return this;
    }

    public Builder setResumeExistingSession(boolean resume) {
      config.resumeExistingSession = resume;
      return this;
    }

    public Builder setEnableSops(boolean enable) {
      config.enableSops = enable;
      return this;
    }

    public Builder enableLocalAudioPlayback(boolean enable) {
      config.localAudioPlayback = enable;
      return this;
    }

    public Builder setMaxPacketSize(int size) {
      config.maxPacketSize = size;
      return this;
    }

    public Builder setRemoteConfiguration(int remoteConfiguration) {
      config.remoteConfiguration = remoteConfiguration;
      return this;
    }

    public Builder setSupportedVideoFormats(int formats) {
      config.supportedVideoFormats = formats;
      return this;
    }

    public Builder setAttachedGamepadMask(int mask) {
      config.attachedGamepadMask = mask;
      return this;
    }

    public Builder setAudioConfiguration(int audioConfiguration) {
      config.audioConfiguration = audioConfiguration;
      return this;
    }

    public Builder setColorSpace(int colorSpace) {
      config.colorSpace = colorSpace;
      return this;
    }

    public Builder setColorRange(int colorRange) {
      config.colorRange = colorRange;
      return this;
    }

    public Builder setPersistGamepadsAfterDisconnect(boolean persist) {
      config.persistGamepadsAfterDisconnect = persist;
      return this;
    }

    public Builder setMicUplink(boolean enabled, int bitrate, int channels) {
      config.micUplink = enabled;
      config.micBitrate = bitrate;
      config.micChannels = channels;
      return this;
    }

    public Builder setVirtualDisplay(boolean virtualDisplay) {
      config.virtualDisplay = virtualDisplay;
      return this;
    }

    public StreamConfiguration build() {
      return config;
    }
  }
}
