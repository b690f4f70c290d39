/*
 * Button built on ColorStateButton that supplies the meet color to its hooks for the normal text
 * color and the normal color filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorStateButton;

public class MeetButton extends ColorStateButton {

    public MeetButton(Context context) {
        super(context);
    }

    public MeetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both overrides read BrandingManager on every call, so they return whatever meet color is
     * current rather than a value fixed when the view was built.
     */
    @Override
    protected int getNormalTextColor() {
        return BrandingManager.getInstance().getMeetColor();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getMeetColorFilter();
    }
}
