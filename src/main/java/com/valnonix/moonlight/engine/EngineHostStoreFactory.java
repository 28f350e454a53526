/*
 * Opens a HostStore. The store is Closeable, so whoever opens it closes it.
 */
package com.valnonix.moonlight.engine;

public interface EngineHostStoreFactory {
  HostStore openHostStore();
}
