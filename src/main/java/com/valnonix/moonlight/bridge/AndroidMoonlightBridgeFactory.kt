/*
 * Builds MoonlightBridge instances that share one EngineMoonlightSdkFactory, made from the given
 * bindings or, when none are given, from AndroidEnginePlatformBindings over the application
 * context.
 */
package com.valnonix.moonlight.bridge

import android.content.Context

import com.valnonix.moonlight.engine.AndroidEnginePlatformBindings
import com.valnonix.moonlight.engine.EngineMoonlightSdkFactory
import com.valnonix.moonlight.engine.EnginePlatformBindings
import com.valnonix.moonlight.sdk.SdkListener

class AndroidMoonlightBridgeFactory(
  context: Context,
  bindings: EnginePlatformBindings? = null,
) {
  /**
   * Only the application context is stored, so an activity passed in is not retained.
   */
  private val appContext = context.applicationContext
  private val sdkFactory = EngineMoonlightSdkFactory(bindings ?: AndroidEnginePlatformBindings(appContext))

  fun create(
    listener: SdkListener? = null,
    observer: VideoOutputObserver? = null,
  ): MoonlightBridge {
    return MoonlightBridge(
      sdkFactory = sdkFactory,
      sdkListener = listener,
      videoOutputObserver = observer,
    )
  }
}
