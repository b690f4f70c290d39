package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterButton;

public class NavFgImageButton extends ColorFilterButton {

    public NavFgImageButton(Context context) {
        super(context);
    }

    public NavFgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavFgImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses the nav foreground filter only when the navbar is customized. Otherwise it falls back
     * to branding color filter, like other branded icons.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().isNavbarCustomized() ?
                BrandingManager.getInstance().getNavFgColorFilter() : BrandingManager.getInstance().getBrandingColorFilter();
    }

}
