/*
 * Base image view that tints its image by enabled state: subclasses supply the normal color
 * filter, and disabled views use the shared grey filter from BrandingManager.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

/**
 * Base ImageView to support branding.
 */
public abstract class BrandableImageView extends AppCompatImageView {

    public BrandableImageView(Context context) {
        super(context);
    }

    public BrandableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyColorFilter();
    }

    protected abstract ColorFilter getNormalColorFilter();

    protected void applyColorFilter() {
        if (isEnabled())
            setColorFilter(getNormalColorFilter());
        else
            setColorFilter(BrandingManager.getInstance().getDisabledGreyColorFilter());
    }
}
