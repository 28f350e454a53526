/*
 * Creates MoonlightSdk instances that run on the engine. Every create call builds a new
 * MoonlightEngineAdapter over the same platform bindings and pairs it with the given listener. The
 * listener may be null.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.MoonlightSdk;
import com.valnonix.moonlight.sdk.MoonlightSdkFactory;
import com.valnonix.moonlight.sdk.SdkListener;

import kk.l_2;
import kk.m_2;

public final class EngineMoonlightSdkFactory implements MoonlightSdkFactory {
  private final EnginePlatformBindings platformBindings;

  public EngineMoonlightSdkFactory(@l_2 EnginePlatformBindings platformBindings) {
    this.platformBindings = platformBindings;
  }

  @Override
  @l_2
  public MoonlightSdk create(@m_2 SdkListener listener) {
    // The adapter's second constructor argument is left at its default.
    return new MoonlightSdk(
      new MoonlightEngineAdapter(this.platformBindings, null, 2, null),
      listener
    );
  }
}
