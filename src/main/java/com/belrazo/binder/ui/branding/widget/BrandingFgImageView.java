/*
 * Image view that applies the branding foreground color filter in every state and shows the
 * disabled state through alpha instead of a different filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class BrandingFgImageView extends BrandableImageView {

    public BrandingFgImageView(Context context) {
        super(context);
    }

    public BrandingFgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingFgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getBrandingFgColorFilter();
    }

    /**
     * Overrides the base hook so enabled and disabled share one filter. Enabled gets alpha 255
     * (opaque) and disabled gets 150 of 255, about 59% opacity.
     */
    @Override
    protected void applyColorFilter() {
        setColorFilter(getNormalColorFilter());
        if(isEnabled())
            setAlpha(255);
        else
            setAlpha(150);
    }
}
