/*
 * Persists known hosts as ComputerDetails, with lookup by name or UUID, update and delete. It
 * extends Closeable, so callers close it after use.
 */
package com.valnonix.moonlight.engine;

import com.limelight.nvstream.http.ComputerDetails;

import java.io.Closeable;
import java.util.List;

/**
 * Host store owned by the engine layer.
 */
public interface HostStore extends Closeable {
  List<ComputerDetails> getAllComputers();

  ComputerDetails getComputerByName(String name);

  ComputerDetails getComputerByUUID(String uuid);

  boolean updateComputer(ComputerDetails computer);

  void deleteComputer(ComputerDetails computer);
}
