/*
 * Base image button that tints its image by enabled state: subclasses supply the normal color
 * filter and may override getDisabledColorFilter, which defaults to the grey filter from
 * BrandingManager.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

/**
 * Base button to support branding.
 */
public abstract class ColorFilterButton extends AppCompatImageButton {

    public ColorFilterButton(Context context) {
        super(context);
    }

    public ColorFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorFilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        // Runs on every state change, including enable and disable, so the filter always matches
        // the current enabled state.
        super.drawableStateChanged();

        if (isEnabled())
            this.setColorFilter(getNormalColorFilter());
        else
            this.setColorFilter(getDisabledColorFilter());
    }

    protected abstract ColorFilter getNormalColorFilter();

    protected ColorFilter getDisabledColorFilter() {
        return BrandingManager.getInstance().getDisabledGreyColorFilter();
    }

}
