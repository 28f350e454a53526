/*
 * Wraps an Android Surface as a VideoOutputTarget. The surface is stored as given and getSurface
 * returns that same reference.
 */
package com.valnonix.moonlight.engine;

import android.view.Surface;

import com.valnonix.moonlight.sdk.VideoOutputTarget;

public final class AndroidSurfaceVideoOutputTarget implements VideoOutputTarget {
  private final Surface surface;

  public AndroidSurfaceVideoOutputTarget(Surface surface) {
    this.surface = surface;
  }

  public Surface getSurface() {
    return surface;
  }
}
