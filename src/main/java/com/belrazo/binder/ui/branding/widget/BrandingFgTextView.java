/*
 * Text view whose normal-state text color and color filter both come from the branding foreground
 * color in BrandingManager, read on each call. Other states are left to BrandableTextView.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class BrandingFgTextView extends BrandableTextView {

    public BrandingFgTextView(Context context) {
        super(context);
    }

    public BrandingFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingFgTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same source as the filter below, so text and filter stay in one foreground color.
     */
    @Override
    protected int getNormalTextColor() {
        return BrandingManager.getInstance().getBrandingFgColor();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getBrandingFgColorFilter();
    }
}
