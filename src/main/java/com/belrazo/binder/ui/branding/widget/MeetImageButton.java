/*
 * Image button whose normal-state color filter is the meet color filter from BrandingManager, with
 * state handling left to ColorFilterButton.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterButton;

public class MeetImageButton extends ColorFilterButton {

    public MeetImageButton(Context context) {
        super(context);
    }

    public MeetImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getMeetColorFilter();
    }
}
