/*
 * Supplies the client's unique id string, which is passed on when connections are created.
 */
package com.valnonix.moonlight.engine;

public interface EngineIdentityProvider {
  String getUniqueId();
}
