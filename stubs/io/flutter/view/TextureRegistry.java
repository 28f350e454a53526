/*
 * Stands in for Flutter's TextureRegistry (io.flutter.view): hands out surface producers, each a
 * numbered texture backed by a real android.view.Surface over an android.graphics.SurfaceTexture.
 * recreateSurfaces plays the engine dropping and rebuilding the surfaces (as when the app goes to
 * the background and back), which the producers' callbacks are told of.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong(1);
    private final List<SurfaceProducer> producers = new CopyOnWriteArrayList<>();

    @NonNull
    public SurfaceProducer createSurfaceProducer() {
        SurfaceProducer producer = new SurfaceProducer(nextId.getAndIncrement(), producers);
        producers.add(producer);
        return producer;
    }

    /** Engine side: each live producer's surface is cleaned up and replaced by a new one. */
    public void recreateSurfaces() {
        for (SurfaceProducer producer : producers) {
            producer.recreate();
        }
    }

    public static final class SurfaceProducer {
        private final long id;
        private final List<SurfaceProducer> owner;
        private int width = 1;
        private int height = 1;
        private SurfaceTexture texture;
        private Surface surface;
        @Nullable
        private Callback callback;

        SurfaceProducer(long id, List<SurfaceProducer> owner) {
            this.id = id;
            this.owner = owner;
            open();
        }

        private void open() {
            texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
        }

        private void close() {
            surface.release();
            texture.release();
        }

        void recreate() {
            Callback cb = callback;
            if (cb != null) {
                cb.onSurfaceCleanup();
            }
            close();
            open();
            cb = callback;
            if (cb != null) {
                cb.onSurfaceAvailable();
            }
        }

        public long id() {
            return id;
        }

        @NonNull
        public Surface getSurface() {
            return surface;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        /** A null callback takes the earlier one away. */
        public void setCallback(@Nullable Callback callback) {
            this.callback = callback;
        }

        public void release() {
            owner.remove(this);
            close();
        }

        public interface Callback {
            /** A new surface is ready: getSurface returns it. */
            void onSurfaceAvailable();

            /** The current surface is about to be released. */
            void onSurfaceCleanup();
        }
    }
}
