/*
 * Draws a horizontal bar whose filled width is the share of progress between minProgress and
 * maxProgress. It then writes the progress number twice at the same spot, each pass clipped to one
 * side of the fill edge. The three setters only store a value and invalidate, so onDraw always
 * reads all of them fresh. getFraction clamps the share, so progress outside the range never
 * overdraws the bar. Callers restyle the text through the two Paint getters.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar with the progress value written on it. The part of the text over the
 * filled share is drawn with the inverted paint, the rest with the normal one, so the text
 * stays readable on both.
 */
public class InvertedTextProgressbar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textInvertedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private long minProgress;
    private long maxProgress = 100;
    private long progress;

    public InvertedTextProgressbar(Context context) {
        this(context, null);
    }

    public InvertedTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size is 14 scaled pixels, so it follows the user's font scale. Both text paints
        // share it, so the two passes line up glyph for glyph.
        float textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        trackPaint.setColor(0xFFE0E0E0);
        fillPaint.setColor(0xFF2196F3);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(textSize);
        textInvertedPaint.setColor(Color.WHITE);
        textInvertedPaint.setTextSize(textSize);
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public Paint getTextInvertedPaint() {
        return textInvertedPaint;
    }

    public void setMinProgress(long minProgress) {
        this.minProgress = minProgress;
        invalidate();
    }

    public void setMaxProgress(long maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * The filled share, 0 to 1; 0 when the range is empty.
     */
    float getFraction() {
        // The range is subtracted in long before the float cast. For example, min 20, max 120 and
        // progress 70 give 50 / 100 = 0.5, while progress 150 gives 1.3, which is clamped to 1.
        long range = maxProgress - minProgress;
        if (range <= 0) {
            return 0f;
        }
        float f = (float) (progress - minProgress) / range;
        return Math.max(0f, Math.min(1f, f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for 1.8 times the text size plus padding. For example, 14sp at density 3 is
        // 42px of text, so the request is 75px plus padding. resolveSize lets an exact spec from
        // the parent override it.
        int minHeight = (int) (textPaint.getTextSize() * 1.8f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float fillRight = w * getFraction();
        canvas.drawRect(0, 0, w, h, trackPaint);
        canvas.drawRect(0, 0, fillRight, h, fillPaint);

        String text = String.valueOf(progress);
        float x;
        // Only textPaint's alignment picks x, but each drawText uses its own paint's alignment.
        // Give both paints the same alignment, or the two halves of the text will not meet.
        switch (textPaint.getTextAlign()) {
            case RIGHT:
                x = w - getPaddingRight();
                break;
            case CENTER:
                x = w / 2f;
                break;
            default:
                x = getPaddingLeft();
                break;
        }
        // Baseline that centres the glyphs vertically. Ascent is negative, so subtracting the mean
        // of descent and ascent moves the baseline below the middle by half the glyph height.
        float y = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.save();
        // The normal paint draws only right of the fill edge. save and restore keep this clip from
        // leaking into the next pass.
        canvas.clipRect(fillRight, 0, w, h);
        canvas.drawText(text, x, y, textPaint);
        canvas.restore();
        canvas.save();
        // The inverted paint draws only over the filled part. At fraction 0 this clip is empty and
        // the pass draws nothing.
        canvas.clipRect(0, 0, fillRight, h);
        canvas.drawText(text, x, y, textInvertedPaint);
        canvas.restore();
    }
}
