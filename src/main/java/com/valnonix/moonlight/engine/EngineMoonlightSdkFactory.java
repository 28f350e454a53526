/*
 * Creates MoonlightSdk instances that run on the engine. Every create call builds a new
 * MoonlightEngineAdapter over the same platform bindings and pairs it with the given listener. The
 * listener may be null.
 */
package com.valnonix.moonlight.engine;

import com.valnonix.moonlight.sdk.MoonlightSdk;
import com.valnonix.moonlight.sdk.MoonlightSdkFactory;
import com.valnonix.moonlight.sdk.SdkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EngineMoonlightSdkFactory implements MoonlightSdkFactory {
  private final EnginePlatformBindings platformBindings;

  public EngineMoonlightSdkFactory(@NotNull EnginePlatformBindings platformBindings) {
    this.platformBindings = platformBindings;
  }

  @Override
  @NotNull
  public MoonlightSdk create(@Nullable SdkListener listener) {
    // The adapter's second constructor argument is left at its default.
    return new MoonlightSdk(
      new MoonlightEngineAdapter(this.platformBindings, null),
      listener
    );
  }
}
