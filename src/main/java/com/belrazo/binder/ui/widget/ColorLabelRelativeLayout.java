/*
 * RelativeLayout that paints a full background fill plus 4dp strips along its left and right
 * edges, beneath its children. onSizeChanged computes the three rectangles, onDraw paints them,
 * and setColors or setLeftColor change the paints; all three start transparent, so nothing is
 * visible until a color is set.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ColorLabelRelativeLayout extends RelativeLayout {

    private final Paint leftPaint = new Paint();
    private final Paint rightPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    private final Rect leftRect = new Rect();
    private final Rect rightRect = new Rect();
    private final Rect backgroundRect = new Rect();

    private final float density;

    public ColorLabelRelativeLayout(Context context) {
        this(context, null);
    }

    public ColorLabelRelativeLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ColorLabelRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // A ViewGroup skips onDraw by default; without this the strips would never be painted.
        setWillNotDraw(false);

        Resources resources = context.getResources();
        // Converts the 4dp strip width to pixels.
        density = resources.getDisplayMetrics().density;

        leftPaint.setColor(Color.TRANSPARENT);
        rightPaint.setColor(Color.TRANSPARENT);
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    public void setColors(int leftColor, int rightColor, int backgroundColor) {
        backgroundPaint.setColor(backgroundColor);
        leftPaint.setColor(leftColor);
        rightPaint.setColor(rightColor);
        invalidate();
    }

    public void setLeftColor(int leftColor) {
        // Keeps the current right and background colors.
        setColors(leftColor, rightPaint.getColor(), backgroundPaint.getColor());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Background first, so the strips paint over it.
        canvas.drawRect(backgroundRect, backgroundPaint);
        canvas.drawRect(leftRect, leftPaint);
        canvas.drawRect(rightRect, rightPaint);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        backgroundRect.set(0, 0, w, h);
        // Example: density 2 gives 8 px, so a 300-wide view has strips 0..8 and 292..300; the int
        // cast truncates, so density 1.5 gives 6.
        leftRect.set(0, 0, (int) (density * 4), h);
        rightRect.set(w - (int) (density * 4), 0, w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
