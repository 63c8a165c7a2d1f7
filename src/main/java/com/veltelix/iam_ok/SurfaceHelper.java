package com.veltelix.iam_ok;

import android.graphics.Insets;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Holds static wrappers only and, being abstract, is never instantiated.
 */
public abstract class SurfaceHelper {
    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    /**
     * Only the bottom edge is non-zero; left, top and right stay 0.
     */
    public static Insets bottomInsets(int i) {
        return Insets.of(0, 0, 0, i);
    }

    public static void setBufferDimensions(SurfaceControl.Builder builder, int i, int i2) {
        builder.setBufferSize(i, i2);
    }

    public static void setBufferFormat(SurfaceControl.Builder builder) {
        builder.setFormat(1);
    }

    public static Surface surfaceFrom(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layer 1000 draws this surface above sibling surfaces with lower layers.
        transaction.setLayer(surfaceControl, 1000);
    }

    /**
     * After the size come the format, the maximum images held at once, and the usage flags; the
     * three readers differ only in these.
     */
    public static ImageReader createPrivateImageReader(int i, int i2) {
        return ImageReader.newInstance(i, i2, 34, 4, 256L);
    }

    public static ImageReader createReadWriteImageReader(int i, int i2) {
        return ImageReader.newInstance(i, i2, 34, 7, 256L);
    }

    public static ImageReader createYuvImageReader(int i, int i2) {
        return ImageReader.newInstance(i, i2, 1, 3, 768L);
    }

    public static void setNotOpaque(SurfaceControl.Builder builder) {
        // A non-opaque surface lets content below show through transparent pixels.
        builder.setOpaque(false);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    // Intentionally does nothing
    public static void noOp() {
    }
}
