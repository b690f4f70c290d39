/*
 * Clips the image to clipPath, then strokes borderPath on top of it. Subclasses fill both paths
 * each time the size changes. The border colour and width come from the RoundedImageView
 * attributes, but only if the subclass calls loadAttributes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.R;

/**
 * Image view clipped to clipPath, with a border stroked along borderPath. Subclasses build both
 * paths for the current size; they are rebuilt when the size changes.
 */
public abstract class BasePathImageView extends AppCompatImageView {

    protected final Path clipPath = new Path();
    protected final Path borderPath = new Path();
    /**
     * Stays 0 unless loadAttributes reads a width, and at 0 no border is drawn.
     */
    protected float borderWidth;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BasePathImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The paint starts as a black stroke. loadAttributes may replace the colour.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
    }

    /**
     * Reads the border_width and border_color attributes. Called by the subclass constructor.
     */
    protected void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
            borderWidth = ta.getDimension(R.styleable.RoundedImageView_border_width, 0.0F);
            borderPaint.setColor(ta.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
            ta.recycle();
        }
        // The stroke width is applied even when attrs is null, which leaves it at the current
        // borderWidth.
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * Called on every size change. It should rebuild clipPath for the new size, since the same
     * Path object is reused.
     */
    protected abstract void updateClipPath();

    protected abstract void updateBorderPath();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip is rebuilt before the border so both paths match the same size.
        updateClipPath();
        updateBorderPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // The clip is removed before the border is drawn, so a border stroked on or beyond the
        // clip edge is not cut off.
        canvas.restoreToCount(saveCount);
        if (borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
    }
}
