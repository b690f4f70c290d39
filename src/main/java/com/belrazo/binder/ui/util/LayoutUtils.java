/*
 * Sizes views at run time: shrinks a TextView's font to fit its width, and scales a media bubble's
 * width with its duration.
 */
package com.belrazo.binder.ui.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.app.BinderAppDelegate;

public class LayoutUtils {

    public static void setAutoFitTextSize(TextView textView, int originSize, int minSize) {
        Paint paint = textView.getPaint();
        float desiredWidth = textView.getWidth();
        // A view with no width yet, as before layout, is left unchanged.
        if (desiredWidth == 0)
            return;

        // Resetting to originSize first makes each call measure from the full size, not from a
        // size an earlier call shrank. For example, width 200 px and text measuring 400 px give
        // ratio 0.5, so 40 px becomes 20 px unless minSize is larger.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originSize);
        float textWidth = paint.measureText(textView.getText().toString());
        float ratio = desiredWidth / textWidth;
        if (ratio <= 1.0f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minSize, originSize * ratio));
        }
    }

    public static int getMediaBubbleWidth(long length) {
        int durationSeconds = (int)length / 1000;
        int minWidth = (ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 30));
        int rangeWidth = ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 120);

        // Up to 10 whole seconds the bubble keeps minWidth. For example, with rangeWidth 360 px
        // each further second adds 360 / 50 = 7 px by integer division, and the cap of minWidth +
        // 360 is reached at 62 seconds.
        if (durationSeconds <= 10) {

            return minWidth;
        }

        // width grows linearly with the seconds beyond the first 10, up to minWidth plus rangeWidth
        return Math.min(minWidth + rangeWidth, minWidth + (rangeWidth / 50) * (durationSeconds - 10));
    }
}
