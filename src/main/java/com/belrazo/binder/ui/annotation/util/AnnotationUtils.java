/*
 * Static helpers that convert dp and sp to pixels using the context's display metrics. The three
 * dp methods share one rounded conversion, while sp returns an unrounded float.
 */
package com.belrazo.binder.ui.annotation.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for drawing annotations.
 */
public class AnnotationUtils {

    private AnnotationUtils() {
    }

    /**
     * dp to whole pixels, rounded; e.g. 10 dp at density 1.5 gives 15.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Gives the same result as dpToPx and dp2px.
     */
    public static int dipToPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /**
     * sp to pixels, with the user's font scale
     */
    public static float sp2px(Context context, int sp) {
        // For example, 14 sp at a scaled density of 2.0 gives 28.0, with no rounding.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
