/*
 * Connects a texture-registry surface producer to the bridge's video output. createVideoTexture
 * drops any previous entry, creates a new producer, attaches its surface through the output
 * lifecycle and returns the producer's id. The producer's callbacks reattach output when a surface
 * becomes available and move it to an ImageReader parking surface on cleanup. Each step runs
 * through the main thread runner, and the entry field lets callbacks from a replaced producer see
 * that they are stale.
 */
package com.valnonix.moonlight.bridge;

import android.view.Surface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

public final class MoonlightFlutterController implements VideoTextureController {
    @NotNull
    final BridgeApi bridge;
    @NotNull
    private final TextureRegistryAdapter textureRegistry;
    @NotNull
    final MainThreadRunner mainThreadRunner;

    @NotNull
    final SurfaceProducerOutputLifecycle<Surface> outputLifecycle;

    @Nullable
    SurfaceProducerEntryAdapter entry;

    public MoonlightFlutterController(
        @NotNull BridgeApi bridge,
        @NotNull TextureRegistryAdapter textureRegistry,
        @NotNull MainThreadRunner mainThreadRunner
    ) {
        Intrinsics.checkNotNullParameter(bridge, "bridge");
        Intrinsics.checkNotNullParameter(textureRegistry, "textureRegistry");
        Intrinsics.checkNotNullParameter(mainThreadRunner, "mainThreadRunner");
        this.bridge = bridge;
        this.textureRegistry = textureRegistry;
        this.mainThreadRunner = mainThreadRunner;
        this.outputLifecycle = new SurfaceProducerOutputLifecycle<>(
            new AndroidImageReaderParkingSurfaceProvider(),
            surface -> {
                switchTextureOutput(surface);
                return Unit.INSTANCE;
            }
        );
    }

    /**
     * A non-null surface becomes the producer output. Null detaches only when the current kind is
     * SURFACE_PRODUCER, so a plain SURFACE output stays in place.
     */
    final void switchTextureOutput(Surface surface) {
        if (surface != null) {
            bridge.setManagedVideoSurface(surface, VideoOutputKind.SURFACE_PRODUCER);
            return;
        }
        if (bridge.getVideoOutputState().getKind() == VideoOutputKind.SURFACE_PRODUCER) {
            bridge.setManagedVideoSurface(null, VideoOutputKind.NONE);
        }
    }

    @Override
    public long createVideoTexture(int width, int height) {
        return mainThreadRunner.run(() -> {
            // Releasing first keeps at most one producer entry alive per controller.
            releaseVideoTexture();
            SurfaceProducerEntryAdapter created = textureRegistry.createSurfaceProducer();
            created.setSize(width, height);
            created.setCallback(new SurfaceProducerCallbackAdapter() {
                @Override
                public void onSurfaceAvailable() {
                    mainThreadRunner.run(() -> {
                        // Each callback compares its producer with entry, so a producer that has
                        // been replaced or released cannot redirect output.
                        if (entry == created) {
                            created.setSize(width, height);
                            outputLifecycle.attachProducerSurface(created.getSurface());
                        }
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onSurfaceCleanup() {
                    mainThreadRunner.run(() -> {
                        if (entry == created && bridge.getVideoOutputState().getKind() == VideoOutputKind.SURFACE_PRODUCER) {
                            // Output is parked only while this controller owns it, so cleanup
                            // never overrides another output kind.
                            outputLifecycle.parkProducerOutput(width, height);
                        }
                        return Unit.INSTANCE;
                    });
                }
            });
            entry = created;
            outputLifecycle.attachProducerSurface(created.getSurface());
            return created.getId();
        });
    }

    @Override
    public void releaseVideoTexture() {
        mainThreadRunner.run(() -> {
            outputLifecycle.clearOutput();
            SurfaceProducerEntryAdapter current = entry;
            // The callback is cleared before release, so the entry holds no callback when it is
            // released.
            if (current != null) current.setCallback(null);
            if (current != null) current.release();
            entry = null;
            return Unit.INSTANCE;
        });
    }
}
