/*
 * Builds the Android video renderer for a session. The engine passes an output target and a
 * config, and the factory checks that the target is a surface target. It then constructs an
 * AndroidSurfaceVideoRenderer from the config's decoder, pacing, size and fps. It also passes the
 * display's app vsync offset, read at creation time from the application context's DisplayManager.
 */
package com.valnonix.moonlight.engine;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.valnonix.moonlight.sdk.VideoOutputTarget;
import com.limelight.nvstream.av.video.VideoDecoderRenderer;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

final class AndroidEngineVideoRendererFactory implements EngineVideoRendererFactory {
   @NotNull
   private final Context appContext;

   public AndroidEngineVideoRendererFactory(@NotNull Context appContext) {
      Intrinsics.checkNotNullParameter(appContext, "appContext");
      this.appContext = appContext;
   }

   @Override
   @NotNull
   public VideoDecoderRenderer createVideoRenderer(@NotNull VideoOutputTarget target, @NotNull EngineVideoRendererConfig config) {
      Intrinsics.checkNotNullParameter(target, "target");
      Intrinsics.checkNotNullParameter(config, "config");
      // Only AndroidSurfaceVideoOutputTarget is accepted. Any other target type fails fast with
      // IllegalArgumentException before a renderer is built.
      AndroidSurfaceVideoOutputTarget surfaceTarget = target instanceof AndroidSurfaceVideoOutputTarget ? (AndroidSurfaceVideoOutputTarget)target : null;
      if (surfaceTarget == null) {
         throw new IllegalArgumentException("Android renderer requires AndroidSurfaceVideoOutputTarget");
      } else {
         // The vsync offset is read once here, so an existing renderer keeps the value it was
         // given at creation.
         return new AndroidSurfaceVideoRenderer(surfaceTarget.getSurface(), config.getVideoDecoder(), config.getFramePacing(), config.getRequestedWidth(), config.getRequestedHeight(), config.getRequestedFps(), this.getAppVsyncOffsetNanos());
      }
   }

   /**
    * Returns 0 whenever the offset cannot be obtained: no DisplayManager, no display at all, or a
    * RuntimeException from the display queries. A negative offset reported by the display is
    * clamped to 0.
    */
   private final long getAppVsyncOffsetNanos() {
      Object service = this.appContext.getSystemService(Context.DISPLAY_SERVICE);
      DisplayManager displayManager = service instanceof DisplayManager ? (DisplayManager)service : null;
      if (displayManager == null) {
         return 0L;
      } else {
         try {
            // Prefer the default display, falling back to the first one reported
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
               Display[] displays = displayManager.getDisplays();
               Intrinsics.checkNotNullExpressionValue(displays, "getDisplays(...)");
               display = ArraysKt.firstOrNull(displays);
            }

            return display != null ? RangesKt.coerceAtLeast(display.getAppVsyncOffsetNanos(), 0L) : 0L;
         } catch (RuntimeException e) {
            return 0L;
         }
      }
   }
}
