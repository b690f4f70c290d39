/*
 * Draws white text over its background filled with the branding color, set each time the view is
 * attached to a window.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;

import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingTextView2 extends AppCompatTextView {
    public BrandingTextView2(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setTextColor(Color.WHITE);

        // The background must already be a GradientDrawable; any other drawable, or none, fails
        // here.
        GradientDrawable myGrad = (GradientDrawable)getBackground();
        myGrad.setColor(BrandingManager.getInstance().getBrandingColor());
    }
}
