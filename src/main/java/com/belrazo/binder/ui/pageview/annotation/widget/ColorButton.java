/*
 * Draws a round colour swatch that fills the smaller side of the view. When selected, it draws a
 * ring in the stroke colour and shrinks the fill inside it. The colour setters redraw right away,
 * and the selected state picks which form is drawn.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The text-style toolbar's colour button: a disc in the text colour, ringed in the outline
 * colour while an outline is chosen (the button is then selected).
 */
public class ColorButton extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        setClickable(true);
    }

    public void setFilledColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        ring.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        // The ring is a fifth of the radius, but never thinner than 2 px.
        float ringWidth = Math.max(2f, r / 5f);
        ring.setStrokeWidth(ringWidth);
        if (isSelected()) {
            // For a 40×40 view, r is 20 and the ring is 4 wide, so the ring sits at radius 18 and
            // covers 16 to 20. The fill radius is 14, which leaves a 2 px gap.
            canvas.drawCircle(cx, cy, r - ringWidth / 2f, ring);
            canvas.drawCircle(cx, cy, r - ringWidth * 1.5f, fill);
        } else {
            // When not selected, the fill takes almost the whole radius, 19 in a 40×40 view.
            canvas.drawCircle(cx, cy, r - 1f, fill);
        }
    }
}
