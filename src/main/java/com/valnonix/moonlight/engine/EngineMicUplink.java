/*
 * Controls a microphone uplink. start uses a config and may fail with key or algorithm errors,
 * stop ends it, markUnavailable records a reason, and state reports status as a string-keyed map.
 */
package com.valnonix.moonlight.engine;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import kk.l_2;

public interface EngineMicUplink {
  public boolean start(@l_2 EngineMicUplinkConfig config) throws InvalidKeyException, NoSuchAlgorithmException;

  public void stop();

  public void markUnavailable(@l_2 EngineMicUplinkConfig config, @l_2 String reason);

  @l_2
  public Map<String, Object> state();
}
