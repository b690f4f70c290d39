/*
 * Draws a position badge: a filled blue circle with a white ring and, unless the number is zero,
 * the number in the middle. The constructor prepares both paints and sizes them in dp and sp.
 * onMeasure reports a fixed square that holds the circle plus its stroke, and onDraw centres
 * everything in that square.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.belrazo.binder.ui.annotation.util.AnnotationUtils;

public class PositionMarkerView extends View {
    private Paint strokePaint;
    private Paint fillPaint;
    private int strokeWidth;
    private int radius;
    private int position;

    /**
     * The two-argument form draws the badge half transparent.
     */
    public PositionMarkerView(Context context, int position) {
        this(context, position, true);
    }

    public PositionMarkerView(Context context, int position, boolean transparent) {
        super(context);

        this.position = position;
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);

        // The alpha is set after setColor because setColor replaces the whole colour, alpha
        // included; 127 is about half opacity.
        if (transparent) {
            strokePaint.setAlpha(127);
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = AnnotationUtils.dp2px(context, 2);
        strokePaint.setStrokeWidth(strokeWidth);
        // The stroke paint also draws the number, so the digits come out as 2dp outlines in the
        // ring's colour and alpha.
        strokePaint.setTextSize(AnnotationUtils.sp2px(context, 17));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#2D9CF5"));
        fillPaint.setStyle(Paint.Style.FILL);

        if (transparent) {
            fillPaint.setAlpha(127);
        }

        fillPaint.setStrokeWidth(0);
        radius = AnnotationUtils.dp2px(context, 40) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's measure specs are ignored. For example, a 40dp circle plus 2dp on each side
        // gives a 44dp square.
        setMeasuredDimension(radius * 2 + strokeWidth * 2, radius * 2 + strokeWidth * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is shifted in by the stroke width so the ring, which spreads half its width
        // outside the radius, stays inside the bounds.
        int cx = radius + strokeWidth;
        int cy = radius + strokeWidth;

        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);

        if (position != 0) {
            int x = cx - (int)(strokePaint.measureText(String.valueOf(position)) / 2);
            // Baseline for vertical centring: ascent is negative and descent is positive, so
            // subtracting half their sum moves the text's middle onto cy.
            int y = (int)(cy - (strokePaint.descent() + strokePaint.ascent()) / 2);
            canvas.drawText(String.valueOf(position), x, y, strokePaint);
        }
    }

    @Override
    public CharSequence getContentDescription() {
        // For example, position 3 reads as "Position3".
        return String.format("Position%d", position);
    }
}
