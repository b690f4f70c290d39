/*
 * Supplies branding colors to ColorStateButton. The normal-state text color comes from the
 * branding color and the normal-state color filter from the branding color filter. Both are
 * fetched from the BrandingManager singleton on each call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorStateButton;

/**
 * Text color and color filter follow branding color in the normal state. Other states are left
 * to ColorStateButton.
 */
public class BrandingButton extends ColorStateButton {

    public BrandingButton(Context context) {
        super(context);
    }

    public BrandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Read on every call rather than cached, so the base class sees the current branding color
     * whenever it asks.
     */
    @Override
    protected int getNormalTextColor() {
        return BrandingManager.getInstance().getBrandingColor();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getBrandingColorFilter();
    }
}
