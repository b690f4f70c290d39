/*
 * Image button whose normal-state color filter is the meet foreground filter, with the other
 * states left to ColorFilterButton.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterButton;

public class MeetFgImageButton extends ColorFilterButton {

    public MeetFgImageButton(Context context) {
        super(context);
    }

    public MeetFgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFgImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Queried from BrandingManager on every call, not cached, so the filter follows later branding
     * changes.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getMeetFgColorFilter();
    }

}
