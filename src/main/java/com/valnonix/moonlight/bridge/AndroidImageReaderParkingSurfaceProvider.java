/*
 * Gives video output a throwaway Surface backed by an ImageReader while the real display surface
 * is gone. It keeps one reader at a time. acquire reuses that reader when the clamped size
 * matches, and otherwise closes it and builds a new one. release detaches the listener, closes the
 * reader and clears the field, so the next acquire starts fresh.
 */
package com.valnonix.moonlight.bridge;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

final class AndroidImageReaderParkingSurfaceProvider implements ParkingSurfaceProvider<Surface> {

    @Nullable
    private ImageReader imageReader;

    public AndroidImageReaderParkingSurfaceProvider() {
    }

    @Override
    public void release() {
        ImageReader imageReader = this.imageReader;
        if (imageReader == null) {
            return;
        }
        // The field is cleared before closing, so a second release finds null and returns early.
        this.imageReader = null;
        imageReader.setOnImageAvailableListener(null, null);
        imageReader.close();
    }

    @Override
    @NotNull
    public Surface acquire(int width, int height) {
        // Sizes below 1 become 1, because a reader needs positive dimensions; acquire(0, -5) asks
        // for a 1x1 reader.
        int safeWidth = RangesKt.coerceAtLeast(width, 1);
        int safeHeight = RangesKt.coerceAtLeast(height, 1);
        ImageReader current = this.imageReader;
        if (current != null && current.getWidth() == safeWidth && current.getHeight() == safeHeight) {
            Surface surface = current.getSurface();
            Intrinsics.checkNotNullExpressionValue(surface, "getSurface(...)");
            return surface;
        }

        // On a size change the old reader is closed before the new one is created, so at most one
        // reader is open.
        release();
        ImageReader created = ImageReader.newInstance(
            safeWidth,
            safeHeight,
            ImageFormat.PRIVATE,
            2
        );
        Intrinsics.checkNotNullExpressionValue(created, "newInstance(...)");
        // Drain frames so the parked surface never stalls the producer
        created.setOnImageAvailableListener(
            reader -> {
                try {
                    Image image = reader.acquireLatestImage();
                    if (image != null) image.close();
                } catch (IllegalStateException ignored) {
                }
            },
            null
        );
        this.imageReader = created;

        Surface surface = created.getSurface();
        Intrinsics.checkNotNullExpressionValue(surface, "getSurface(...)");
        return surface;
    }
}
