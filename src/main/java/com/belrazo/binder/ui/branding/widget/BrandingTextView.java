/*
 * Brandable text view whose normal text color is the branding color until code sets an explicit
 * color. Its color filter always comes from the branding color filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class BrandingTextView extends BrandableTextView {

    private int textColor;
    /**
     * Set by setTextColor(int) and never cleared, so from then on getNormalTextColor returns the
     * stored color instead of the current branding color.
     */
    private boolean textColorSet;

    public BrandingTextView(Context context) {
        super(context);
    }

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getNormalTextColor() {
        return textColorSet ? textColor : BrandingManager.getInstance().getBrandingColor();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textColorSet = true;
        textColor = color;
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getBrandingColorFilter();
    }
}
