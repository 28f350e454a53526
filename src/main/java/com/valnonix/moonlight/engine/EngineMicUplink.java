/*
 * Controls a microphone uplink. start uses a config and may fail with key or algorithm errors,
 * stop ends it, markUnavailable records a reason, and state reports status as a string-keyed map.
 */
package com.valnonix.moonlight.engine;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface EngineMicUplink {
  public boolean start(@NotNull EngineMicUplinkConfig config) throws InvalidKeyException, NoSuchAlgorithmException;

  public void stop();

  public void markUnavailable(@NotNull EngineMicUplinkConfig config, @NotNull String reason);

  @NotNull
  public Map<String, Object> state();
}
