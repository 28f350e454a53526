/*
 * Stands in for Flutter's TextureRegistry (io.flutter.view): hands out surface producers, each a
 * numbered texture backed by a real android.view.Surface over an android.graphics.SurfaceTexture.
 * The stand-in never drops or rebuilds a producer's surface, so a producer's callback is never due.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicLong;

public class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong(1);

    @NonNull
    public SurfaceProducer createSurfaceProducer() {
        return new SurfaceProducer(nextId.getAndIncrement());
    }

    public static final class SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(false);
        private final Surface surface;

        SurfaceProducer(long id) {
            this.id = id;
            texture.setDefaultBufferSize(1, 1);
            surface = new Surface(texture);
        }

        public long id() {
            return id;
        }

        @NonNull
        public Surface getSurface() {
            return surface;
        }

        public void setSize(int width, int height) {
            texture.setDefaultBufferSize(width, height);
        }

        /** The surface is never replaced here, so the callback is not kept. */
        public void setCallback(@Nullable Callback callback) {
        }

        public void release() {
            surface.release();
            texture.release();
        }

        public interface Callback {
            /** A new surface is ready: getSurface returns it. */
            void onSurfaceAvailable();

            /** The current surface is about to be released. */
            void onSurfaceCleanup();
        }
    }
}
