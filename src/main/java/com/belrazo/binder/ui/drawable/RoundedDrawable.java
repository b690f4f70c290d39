/*
 * Paints a bitmap through a BitmapShader into a rounded rectangle or oval, so the shape does the
 * clipping rather than a canvas clip. Whenever the bounds, border width or scale type change,
 * updateRects recomputes the border rectangle, the inner area and the shader matrix; draw then
 * only fills drawRect and strokes borderRect. The static create wraps arbitrary drawables, turning
 * bitmaps, layers and drawables with an intrinsic size into instances.
 */
package com.belrazo.binder.ui.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

/**
 * Draws a bitmap clipped to a rounded rectangle (or an oval) with an optional border, fitting
 * it into the bounds by the given scale type. Used by RoundedImageView.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLAMP extends edge pixels instead of tiling the bitmap outside its area.
     */
    private final BitmapShader shader;
    private final Matrix shaderMatrix = new Matrix();
    /**
     * The bitmap's own size, used as the source rectangle for every scale-type mapping.
     */
    private final RectF bitmapRect;
    /**
     * drawRect is where the bitmap is filled and borderRect where the stroke runs; both are set
     * only by updateRects.
     */
    private final RectF drawRect = new RectF();
    private final RectF borderRect = new RectF();

    private float cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap, int cornerRadius, int borderWidth, ColorStateList borderColors, boolean oval) {
        this.bitmap = bitmap;
        bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        borderPaint.setStyle(Paint.Style.STROKE);
        this.cornerRadius = cornerRadius;
        // setBorderWidth runs updateRects, so bitmapRect and the shader must already exist. At
        // this point the bounds are still empty; the rectangles are recomputed when bounds are
        // set.
        setBorderWidth(borderWidth);
        setBorderColors(borderColors);
        this.oval = oval;
    }

    /**
     * Wraps a drawable: bitmaps (also inside layers) become RoundedDrawables, other drawables
     * with a size are drawn into a bitmap first, and the rest are returned as they are.
     */
    public static Drawable create(Drawable drawable, int cornerRadius, int borderWidth, ColorStateList borderColors, boolean oval) {
        // Null passes through, and an existing instance is not wrapped twice.
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            // Each layer is wrapped in place and the same LayerDrawable is returned, so layered
            // images keep their structure.
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                Drawable wrapped = create(layers.getDrawable(i), cornerRadius, borderWidth, borderColors, oval);
                layers.setDrawableByLayerId(layers.getId(i), wrapped);
            }
            return layers;
        }
        Bitmap bm = toBitmap(drawable);
        // A drawable that cannot become a bitmap is returned unwrapped, without rounding.
        return bm == null ? drawable : new RoundedDrawable(bm, cornerRadius, borderWidth, borderColors, oval);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is used, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as ColorDrawable, which reports -1, cannot be
        // rasterised here.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // This resets the source drawable's bounds to its intrinsic size.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bm;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    public void setBorderWidth(int borderWidth) {
        // Negative widths become 0, which also keeps draw from stroking a border.
        this.borderWidth = Math.max(0, borderWidth);
        borderPaint.setStrokeWidth(this.borderWidth);
        updateRects();
    }

    public void setBorderColors(ColorStateList colors) {
        // A null list means a transparent border; the colour for the current state is applied at
        // once.
        borderColors = colors != null ? colors : ColorStateList.valueOf(Color.TRANSPARENT);
        borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
        invalidateSelf();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Null falls back to FIT_CENTER, and an unchanged type skips the recompute.
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateRects();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateRects();
    }

    @Override
    public boolean isStateful() {
        // Only state-dependent border colours make the drawable react to view states.
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns true, which asks for a redraw, only when the border colour actually changed.
        int color = borderColors.getColorForState(state, 0);
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return false;
    }

    /**
     * Places the bitmap in the bounds (inset by the border) by the scale type and points the
     * shader at it.
     */
    private void updateRects() {
        RectF bounds = new RectF(getBounds());
        // The stroke is centred on its path, so insetting by half the width keeps the whole border
        // inside the bounds. The image area is inset by the full width so it never runs under the
        // border. Example: bounds 0..100 with border 4 give borderRect 2..98 and inner 4..96.
        float inset = borderWidth / 2f;
        borderRect.set(bounds);
        borderRect.inset(inset, inset);
        RectF inner = new RectF(bounds);
        inner.inset(borderWidth, borderWidth);
        shaderMatrix.reset();
        switch (scaleType) {
            case CENTER_CROP: {
                // Scales by the larger ratio so the bitmap covers inner, then centres the
                // overflow. Inner 100x100 and a 200x100 bitmap give scale 1, dx -50 and dy 0,
                // cutting 50 pixels off each side.
                float scale = Math.max(inner.width() / bitmapRect.width(), inner.height() / bitmapRect.height());
                float dx = inner.left + (inner.width() - bitmapRect.width() * scale) / 2f;
                float dy = inner.top + (inner.height() - bitmapRect.height() * scale) / 2f;
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                drawRect.set(inner);
                break;
            }
            case FIT_XY:
                // Stretches each axis independently, so the aspect ratio may change.
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.FILL);
                drawRect.set(inner);
                break;
            case CENTER: {
                // No scaling: the bitmap is centred, and drawRect is the visible part of it, cut
                // to inner.
                float dx = inner.left + (inner.width() - bitmapRect.width()) / 2f;
                float dy = inner.top + (inner.height() - bitmapRect.height()) / 2f;
                shaderMatrix.setTranslate(dx, dy);
                drawRect.set(dx, dy, dx + bitmapRect.width(), dy + bitmapRect.height());
                drawRect.intersect(inner);
                break;
            }
            default: {
                // FIT_START, FIT_END, FIT_CENTER, CENTER_INSIDE and MATRIX all land here;
                // everything but the two FIT_ ends uses CENTER fitting.
                Matrix.ScaleToFit fit = scaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                        : scaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
                // CENTER_INSIDE never enlarges: a bitmap that fits is only centred, and a larger
                // one is scaled down as FIT_CENTER would.
                if (scaleType == ImageView.ScaleType.CENTER_INSIDE
                        && bitmapRect.width() <= inner.width() && bitmapRect.height() <= inner.height()) {
                    float dx = inner.left + (inner.width() - bitmapRect.width()) / 2f;
                    float dy = inner.top + (inner.height() - bitmapRect.height()) / 2f;
                    shaderMatrix.setTranslate(dx, dy);
                } else {
                    shaderMatrix.setRectToRect(bitmapRect, inner, fit);
                }
                // drawRect follows the mapped bitmap, so when the image is letterboxed the rounded
                // corners hug the image rather than the bounds.
                shaderMatrix.mapRect(drawRect, bitmapRect);
                break;
            }
        }
        // The shader samples through this matrix, so it has to be updated here before the next
        // draw.
        shader.setLocalMatrix(shaderMatrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            // Image and border share the radius, but the border runs on borderRect, half a stroke
            // further out than the image area.
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the bitmap's size in pixels.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter reach the image paint only; the border paint keeps its own.
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
