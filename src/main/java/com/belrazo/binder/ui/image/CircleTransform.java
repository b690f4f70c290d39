/*
 * Crops to a circle with Glide's circleCrop and, for a positive width, strokes a ring inside the
 * edge. Width and colour drive equals, hashCode and the disk cache key together, so Glide treats
 * two instances as the same transformation exactly when both values match.
 */
package com.belrazo.binder.ui.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that crops the image to a circle and, when a width is given, draws a
 * ring of that width and colour along its edge.
 */
public class CircleTransform extends BitmapTransformation {
    /**
     * Feeds both hashCode and the disk cache key, so changing it makes earlier cached results
     * unreachable.
     */
    private static final String ID = "com.belrazo.binder.ui.image.CircleTransform";

    /**
     * Used as the stroke width in the cropped bitmap's pixels; zero or less means no ring.
     */
    private final int borderWidth;
    private final int borderColor;

    /**
     * No ring: width 0 takes the plain-crop branch in transform.
     */
    public CircleTransform() {
        this(0, 0);
    }

    public CircleTransform(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        // Skips all drawing and returns the crop as is.
        if (borderWidth <= 0) {
            return circle;
        }
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        // The radius is pulled in by half the stroke so the ring stays inside the bitmap. For
        // example, at 100 x 100 with width 10 the radius is (100 - 10) / 2 = 45, so the stroke
        // covers 40 to 50 and just meets the edge.
        float radius = (Math.min(circle.getWidth(), circle.getHeight()) - borderWidth) / 2f;
        canvas.drawCircle(circle.getWidth() / 2f, circle.getHeight() / 2f, radius, paint);
        return circle;
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null.
        if (!(o instanceof CircleTransform)) {
            return false;
        }
        CircleTransform other = (CircleTransform) o;
        // Compares the same two fields that hashCode and updateDiskCacheKey use, which keeps the
        // three consistent.
        return borderWidth == other.borderWidth && borderColor == other.borderColor;
    }

    @Override
    public int hashCode() {
        // With width 0 and colour 0 this is ID.hashCode() * 961.
        return ID.hashCode() * 31 * 31 + borderWidth * 31 + borderColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // Eight bytes hold the two ints back to back in ByteBuffer's default big-endian order, so
        // every width and colour pair gives its own key.
        messageDigest.update(ByteBuffer.allocate(8).putInt(borderWidth).putInt(borderColor).array());
    }
}
