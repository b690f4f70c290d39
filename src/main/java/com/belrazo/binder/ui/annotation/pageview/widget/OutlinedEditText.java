/*
 * When an outline is set, the text is drawn in two passes each frame. The first strokes the glyphs
 * in the outline colour with round joins, and the second fills them in the font colour. fontColor
 * caches the fill colour because the first pass changes the view's text colour. The invalidate
 * override stops those temporary colour switches from scheduling endless redraws.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Edit text of a text bubble: the text is drawn in the font colour, optionally with an outline
 * of the given colour and stroke width around each glyph.
 */
public class OutlinedEditText extends AppCompatEditText {

    private Integer outlineColor;
    /**
     * A width of 0 or below turns the outline off even when a colour is set.
     */
    private float strokeWidth = 2f;
    private int fontColor;
    private boolean drawingOutline;

    public OutlinedEditText(Context context) {
        super(context);
        // Starts from the colour in effect after construction, including colours from XML
        // attributes or the theme.
        fontColor = getCurrentTextColor();
    }

    public OutlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontColor = getCurrentTextColor();
    }

    public OutlinedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fontColor = getCurrentTextColor();
    }

    /**
     * Use this instead of setTextColor: setTextColor alone leaves fontColor stale, and the next
     * outlined draw restores the old colour.
     */
    public void setFontColor(int color) {
        fontColor = color;
        setTextColor(color);
    }

    /** The outline colour; null draws no outline. */
    public void setOutlineColor(Integer color) {
        outlineColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    public void invalidate() {
        // setTextColor while the outline pass draws must not schedule another draw
        if (!drawingOutline) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineColor != null && strokeWidth > 0) {
            drawingOutline = true;
            Paint paint = getPaint();
            // The style and width are saved because the paint is shared with the fill pass and
            // must return to its original state at the end.
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            // The outline colour is unboxed here and is non-null because of the check above.
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            // Restores the fill colour before the second pass, with invalidate still muted.
            setTextColor(fontColor);
            drawingOutline = false;
        }
        // Always runs, drawing the fill over the stroke so only the outer half of the outline
        // stays visible.
        super.onDraw(canvas);
    }
}
