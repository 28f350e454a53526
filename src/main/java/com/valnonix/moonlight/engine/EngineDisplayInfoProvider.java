/*
 * Reports the display refresh rate as a boxed Float, so an implementation may return null.
 */
package com.valnonix.moonlight.engine;

public interface EngineDisplayInfoProvider {
  Float getDisplayRefreshRate();
}
