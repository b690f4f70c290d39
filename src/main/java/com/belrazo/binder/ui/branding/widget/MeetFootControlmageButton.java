/*
 * Image button whose normal-state filter is the plain meet color filter, like MeetImageButton,
 * rather than the meet foreground filter used by MeetFgImageButton.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterButton;

public class MeetFootControlmageButton extends ColorFilterButton {

    public MeetFootControlmageButton(Context context) {
        super(context);
    }

    public MeetFootControlmageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFootControlmageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fetched from BrandingManager on each call, so a branding change is picked up the next time
     * the base class asks.
     */
    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getMeetColorFilter();
    }
}
