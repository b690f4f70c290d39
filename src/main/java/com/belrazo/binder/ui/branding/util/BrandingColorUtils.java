/*
 * Derives shades of a color by moving its red, green and blue channels toward black or white;
 * blendColor picks the direction from the color's brightness. Alpha is always kept.
 */
package com.belrazo.binder.ui.branding.util;

import android.graphics.Color;

/**
 * Shades of the branding colors for pressed and light backgrounds.
 */
public class BrandingColorUtils {

    private BrandingColorUtils() {
    }

    /**
     * Moves each channel the fraction of the way to black, e.g. 0.15 makes 200 into 170.
     */
    public static int darken(int color, float fraction) {
        return mix(color, Color.BLACK, fraction);
    }

    /**
     * Moves each channel the fraction of the way to white.
     */
    public static int lighten(int color, float fraction) {
        return mix(color, Color.WHITE, fraction);
    }

    /**
     * Pressed shade of a background: darker for a light color and lighter for a dark one.
     */
    public static int blendColor(int color, float fraction) {
        // Weighted brightness from 0 to 1; e.g. white gives 1.0 and is darkened, and black gives 0
        // and is lightened.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? darken(color, fraction) : lighten(color, fraction);
    }

    private static int mix(int color, int target, float fraction) {
        // Each channel moves in a straight line and is rounded, e.g. lightening 100 by 0.5 gives
        // 100 + 155 * 0.5 = 177.5, which rounds to 178.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (Color.red(target) - Color.red(color)) * fraction),
                Math.round(Color.green(color) + (Color.green(target) - Color.green(color)) * fraction),
                Math.round(Color.blue(color) + (Color.blue(target) - Color.blue(color)) * fraction));
    }
}
