/*
 * Draws a name and a time side by side on one line with a single Paint, and shortens the name with
 * "..." when both do not fit. XML attributes set the texts, colors, text size, margin and maximum
 * width. measureTexts turns the texts into pixel bounds and realWidth. onMeasure sizes the view
 * from those bounds, and onDraw uses them to choose between the full name and a shortened one
 * placed before the time. updateText replaces both strings and redraws.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.ActivityUtils;

public class NameAndTimeTextView extends View {
    private String nameText;
    /**
     * Stays 0, which is fully transparent, unless the attribute is present or setNameTextColor
     * runs. timeTextColor works the same way.
     */
    private int nameTextColor;
    private String timeText;
    private int timeTextColor;
    private Rect nameBounds;
    private Rect timeBounds;
    private Paint textPaint;
    private int textSize;
    private int margin;
    /**
     * A fixed 4 dp gap. It is counted in the fit checks and the measured width, but not in where
     * the time is drawn.
     */
    private int gap;
    private int maxWidth;
    /**
     * The bold flags and the color setters only change fields. The change shows on the next
     * onDraw.
     */
    private boolean nameTextBold = false;
    private boolean timeTextBold = false;

    public void setNameTextBold(boolean nameTextBold) {
        this.nameTextBold = nameTextBold;
    }

    public void setTimeTextBold(boolean timeTextBold) {
        this.timeTextBold = timeTextBold;
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs, defStyleAttr);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NameAndTimeTextView, defStyleAttr, 0);
        int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; ++i) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.NameAndTimeTextView_nameText) {
                this.nameText = typedArray.getString(attr);
            } else if (attr ==  R.styleable.NameAndTimeTextView_nameTextColor) {
                this.nameTextColor = typedArray.getColor(attr, Color.BLACK);
            } else if (attr ==  R.styleable.NameAndTimeTextView_timeText) {
                this.timeText = typedArray.getString(attr);
            } else if (attr ==  R.styleable.NameAndTimeTextView_timeTextColor) {
                this.timeTextColor = typedArray.getColor(attr, Color.BLACK);
            } else if (attr ==  R.styleable.NameAndTimeTextView_textSize) {
                // These defaults apply only when an attribute is present. Absent attributes
                // leave textSize, margin and maxWidth at 0.
                this.textSize = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0F, this.getResources().getDisplayMetrics()));
            } else if (attr ==  R.styleable.NameAndTimeTextView_margin) {
                this.margin = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, this.getResources().getDisplayMetrics()));
            } else if (attr ==  R.styleable.NameAndTimeTextView_maxWidth) {
                this.maxWidth = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, this.getResources().getDisplayMetrics()));
            }
        }

        typedArray.recycle();
        // Both texts share this one paint, so onDraw sets its color and bold flag before each
        // drawText.
        this.textPaint = new Paint();
        this.textPaint.setTextSize((float) this.textSize);
        this.nameBounds = new Rect();
        this.timeBounds = new Rect();
        this.gap = ActivityUtils.dpToPx(getContext(), 4.0F);
    }

    private void measureTexts() {
        // Null texts become "" so that getTextBounds can run. Both bounds are then taken from the
        // full strings.
        if (this.nameText == null) {
            this.nameText = "";
        }

        this.textPaint.getTextBounds(this.nameText, 0, this.nameText.length(), this.nameBounds);
        if (this.timeText == null) {
            this.timeText = "";
        }

        this.textPaint.getTextBounds(this.timeText, 0, this.timeText.length(), this.timeBounds);
        int realLength = this.nameBounds.width() + this.timeBounds.width() + this.margin + this.gap;
        // The cap applies even when maxWidth is 0, so without a maxWidth attribute getRealWidth
        // returns 0.
        if (realLength > this.maxWidth) {
            realLength = this.maxWidth;
        }

        this.realWidth = realLength;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        this.measureTexts();
        // This local variable hides the field, so measuring never changes getRealWidth.
        int realWidth;
        if (widthMode == MeasureSpec.EXACTLY) {
            realWidth = widthSize;
        } else {
            // Uses the bounds just refreshed by measureTexts() above.
            float exactlyWidth = (float)this.nameBounds.width() + (float)this.timeBounds.width() + (float)this.margin + (float)this.gap;
            // For a wrap-content width: name 80, time 40, margin 10, gap 8 and no padding give
            // 138.
            realWidth = (int)((float)this.getPaddingLeft() + exactlyWidth + (float)this.getPaddingRight());
        }

        int realHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            realHeight = heightSize;
        } else {
            float exactlyHeight;
            // The height uses the taller of the two texts, plus top and bottom padding.
            if ((float)this.nameBounds.height() > (float)this.timeBounds.height()) {
                exactlyHeight = (float)this.nameBounds.height();
            } else {
                exactlyHeight = (float)this.timeBounds.height();
            }

            realHeight = (int)((float)this.getPaddingTop() + exactlyHeight + (float)this.getPaddingBottom());
        }
        // Adds another 4 dp to the height in every mode, including EXACTLY.
        setMeasuredDimension(realWidth, ActivityUtils.dpToPx(this.getContext(), 4.0F) + realHeight);
    }

    private int realWidth;

    protected void onDraw(Canvas canvas) {
        float baseline = 0.0F;
        this.textPaint.setAntiAlias(true);
        // Restores nameBounds to the full name, because a previous shortened draw left the
        // shortened bounds there.
        this.measureTexts();
        int availableWidth = this.getWidth();
        // Here a maxWidth of 0 means no limit, unlike the cap in measureTexts.
        if (this.maxWidth > 0 && availableWidth > this.maxWidth) {
            availableWidth = this.maxWidth;
        }
        String displayName;
        if ((float)(this.nameBounds.width() + this.timeBounds.width() + this.margin + this.gap) > availableWidth) {
            // Space left for the name after the time, the margin and 4 px. For example, width 200,
            // time 50 and margin 10 give 136.
            int nameWidth = availableWidth - this.timeBounds.width() - this.margin - 4;
            int count = this.nameText.length();
            int calculateWidth;
            // Shorten the name with an ellipsis until it fits beside the time
            do {
                // Tries the whole name plus "...", then one character fewer on each pass. It stops
                // at the first fit or at one character, and an empty name gives just "...".
                // nameBounds ends up holding the shortened text.
                displayName = this.nameText.substring(0, count);
                displayName = displayName + "...";
                this.textPaint.getTextBounds(displayName, 0, displayName.length(), this.nameBounds);
                calculateWidth = this.nameBounds.width();
            }
            while(--count > 0 && calculateWidth > nameWidth);

            if (!TextUtils.isEmpty(displayName)) {
                this.textPaint.setColor(this.nameTextColor);
                this.textPaint.setFakeBoldText(nameTextBold);
                if (this.timeBounds.height() > this.nameBounds.height()) {
                    // Bounds height minus bottom equals minus top, the distance from the top of
                    // the glyphs to the baseline, so the name's top sits at paddingTop. When the
                    // time is taller, the name moves down by half the difference to centre it.
                    baseline = this.getPaddingTop() + (this.timeBounds.height() - this.nameBounds.height()) / 2 + (this.nameBounds.height() - this.nameBounds.bottom);
                } else {
                    baseline = this.getPaddingTop() + (this.nameBounds.height() - this.nameBounds.bottom);
                }
                canvas.drawText(displayName, 0.0F, baseline, this.textPaint);
            }

            this.textPaint.setFakeBoldText(timeTextBold);
            this.textPaint.setColor(this.timeTextColor);
            // Drawn at a fixed x that does not depend on how short the name became. With the
            // numbers above it starts at 10 + 136 - 4 = 142, so a 50 px time ends 8 px before the
            // 200 px edge.
            canvas.drawText(this.timeText, (float)(this.margin + nameWidth - 4), (float)this.getPaddingTop() + (float)(this.timeBounds.height() - this.timeBounds.bottom), this.textPaint);
        } else {
            if (!TextUtils.isEmpty(this.nameText)) {
                this.textPaint.setColor(this.nameTextColor);
                this.textPaint.setFakeBoldText(nameTextBold);
                if (this.timeBounds.height() > this.nameBounds.height()) {
                    baseline = this.getPaddingTop() + (this.timeBounds.height() - this.nameBounds.height()) / 2 + (this.nameBounds.height() - this.nameBounds.bottom);
                } else {
                    baseline = this.getPaddingTop() + (this.nameBounds.height() - this.nameBounds.bottom);
                }
                canvas.drawText(this.nameText, 0.0F, baseline, this.textPaint);
            }

            this.textPaint.setColor(this.timeTextColor);
            this.textPaint.setFakeBoldText(timeTextBold);
            // When both fit, the time follows the full name width plus the margin, with no gap.
            canvas.drawText(this.timeText, (float) (this.nameBounds.width() + margin), (float) this.getPaddingTop() + (float) (this.timeBounds.height() - this.timeBounds.bottom), this.textPaint);
        }
    }
    /**
     * Redraws without requesting a layout, so the view keeps its current measured size until some
     * other layout pass.
     */
    public void updateText(String nameText, String timeText) {
        this.nameText = nameText;
        this.timeText = timeText;
        this.measureTexts();
        this.invalidate();
    }

    /**
     * Comes from the last measureTexts: the combined text width, capped at maxWidth.
     */
    public int getRealWidth() {
        return this.realWidth;
    }

    public void setTimeTextColor(int textColor) {
        this.timeTextColor = textColor;
    }

    public void setNameTextColor(int textColor) {
        this.nameTextColor = textColor;
    }
}
