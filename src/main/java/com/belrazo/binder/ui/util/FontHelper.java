/*
 * Loads the bold ProximaNova font from the app's assets through Calligraphy's TypefaceUtils and
 * sets it on a text view with the BOLD style.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FontHelper {

    public static void applyProximaBold(Context cx, TextView view) {
        String typefaceName = "fonts/ProximaNova-Bold.otf";
        Typeface f = TypefaceUtils.load(cx.getAssets(), typefaceName);
        view.setTypeface(f, Typeface.BOLD);
    }
}
