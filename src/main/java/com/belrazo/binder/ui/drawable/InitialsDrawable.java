/*
 * Draws a circle filled with a colour chosen from the name, with up to two initials centred in it.
 * The constructor works out both once, and draw only scales the text to the current bounds, so one
 * drawable fits any avatar size.
 */
package com.belrazo.binder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Placeholder avatar: the initials of a name (first letters of its first two words, upper case)
 * in white on a round background whose colour is picked from the name, so a name always gets
 * the same colour.
 */
public class InitialsDrawable extends Drawable {
    private static final int[] COLORS = {
            0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFAB47BC,
            0xFF42A5F5, 0xFFFFA726, 0xFF8D6E63, 0xFF66BB6A};

    private final String initials;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InitialsDrawable(String name) {
        initials = initialsOf(name);
        backgroundPaint.setColor(colorOf(name));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Splits on runs of whitespace after trimming, so "  ada  king lovelace" gives "AK". Null,
     * empty or blank names give "", because a blank name splits into one empty word that is
     * skipped. The loop stops once the builder holds two chars, counted in UTF-16 units, so a
     * first letter outside the Basic Multilingual Plane ends it after one word.
     */
    static String initialsOf(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                sb.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                if (sb.length() >= 2) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    static int colorOf(String name) {
        int hash = name == null ? 0 : name.hashCode();
        // Masking the sign bit keeps the index non-negative: a hash of -9 becomes 2147483639, and
        // 2147483639 % 8 is 7. A null name uses hash 0 and the first colour. Equal names always
        // share a colour because String.hashCode depends only on the characters.
        return COLORS[(hash & 0x7fffffff) % COLORS.length];
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Fits the circle in the shorter side: bounds of 100 by 60 give radius 30 and, below, text
        // size 24.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, backgroundPaint);
        textPaint.setTextSize(radius * 0.8f);
        // ascent is negative, so subtracting half of descent plus ascent from the centre moves the
        // baseline down until the glyphs sit vertically centred.
        float baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initials, b.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints change, so the circle and the letters fade together.
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
