package com.valnonix.moonlight.bridge;

import android.view.Surface;

import kk.l_2;
import kk.m_2;

import lc.t2_2;

import md.m0_2;

/**
 * Keeps at most one surface producer and points the bridge's video output at its surface, or at a
 * parking surface between a cleanup and the next available callback.
 */
public final class MoonlightFlutterController implements VideoTextureController {
    @l_2
    final BridgeApi bridge;
    @l_2
    private final TextureRegistryAdapter textureRegistry;
    @l_2
    final MainThreadRunner mainThreadRunner;

    @l_2
    final SurfaceProducerOutputLifecycle<Surface> outputLifecycle;

    @m_2
    SurfaceProducerEntryAdapter entry;

    public MoonlightFlutterController(
        @l_2 BridgeApi bridge,
        @l_2 TextureRegistryAdapter textureRegistry,
        @l_2 MainThreadRunner mainThreadRunner
    ) {
        m0_2.p(bridge, "bridge");
        m0_2.p(textureRegistry, "textureRegistry");
        m0_2.p(mainThreadRunner, "mainThreadRunner");
        this.bridge = bridge;
        this.textureRegistry = textureRegistry;
        this.mainThreadRunner = mainThreadRunner;
        this.outputLifecycle = new SurfaceProducerOutputLifecycle<>(
            new AndroidImageReaderParkingSurfaceProvider(),
            surface -> {
                switchTextureOutput(surface);
                return t2_2.a;
            }
        );
    }

    /**
     * Null detaches only while the bridge still shows SURFACE_PRODUCER output, so a surface set
     * with another kind is left alone.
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
            // Any earlier producer is released first, so only one entry is live.
            releaseVideoTexture();
            SurfaceProducerEntryAdapter created = textureRegistry.createSurfaceProducer();
            created.setSize(width, height);
            created.setCallback(new SurfaceProducerCallbackAdapter() {
                @Override
                public void onSurfaceAvailable() {
                    mainThreadRunner.run(() -> {
                        // Callbacks from a replaced producer fail this check and do nothing.
                        if (entry == created) {
                            // The requested size is reapplied before the new surface is attached.
                            created.setSize(width, height);
                            outputLifecycle.attachProducerSurface(created.getSurface());
                        }
                        return t2_2.a;
                    });
                }

                @Override
                public void onSurfaceCleanup() {
                    mainThreadRunner.run(() -> {
                        // Parks only while producer output is active, feeding a parking surface of
                        // the same size until a surface is available again.
                        if (entry == created && bridge.getVideoOutputState().getKind() == VideoOutputKind.SURFACE_PRODUCER) {
                            outputLifecycle.parkProducerOutput(width, height);
                        }
                        return t2_2.a;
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
            // Output is cleared first; the callback is detached before release so the old entry no
            // longer drives output.
            outputLifecycle.clearOutput();
            SurfaceProducerEntryAdapter current = entry;
            if (current != null) current.setCallback(null);
            if (current != null) current.release();
            entry = null;
            return t2_2.a;
        });
    }
}
