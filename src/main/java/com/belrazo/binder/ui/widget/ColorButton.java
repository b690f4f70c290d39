/*
 * Radio button that, after its normal drawing, paints a filled circle of filledColor at its
 * center, with a radius scaled by strokeSize. As an Observer it takes new stroke sizes from
 * Integer notifications and redraws.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.binder.R;

import java.util.Observable;
import java.util.Observer;

public class ColorButton extends AppCompatRadioButton implements Observer {
    /**
     * Scales the circle radius; 20 makes it the full button radius.
     */
    private int strokeSize = 4;

    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    /**
     * Redraws only when the value changes.
     */
    public void setStrokeSize(int width) {
        if (strokeSize != width) {
            strokeSize = width;
            super.invalidate();
        }
    }

    private int filledColor;

    public int getFilledColor() {
        return filledColor;
    }

    /**
     * Does not invalidate; a new color shows at the next redraw.
     */
    public void setFilledColor(int color) {
        this.filledColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(filledColor);
        p.setStyle(Paint.Style.FILL);
        // Example: width 100 and a 10-pixel margin give r_btn 40; strokeSize 4 then gives radius 4
        // * 40 / 20 = 8.
        float r_btn = (w / 2) - getResources().getDimension(R.dimen.page_detail_button_margin);
        float r_color = strokeSize * r_btn / 20.0F;
        canvas.drawCircle((w / 2), (h / 2), r_color, p);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other data type is ignored.
        if (data instanceof Integer) {
            int strokeSize = (int) data;
            setStrokeSize(strokeSize);
        }
    }
}
