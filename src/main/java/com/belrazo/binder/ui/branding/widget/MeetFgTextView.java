/*
 * Brandable text view colored with the meet foreground color. getNormalTextColor supplies it for
 * the text and getNormalColorFilter supplies the matching filter, both read from BrandingManager
 * on each call.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class MeetFgTextView extends BrandableTextView {
    public MeetFgTextView(Context context) {
        super(context);
    }

    public MeetFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetFgTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getNormalTextColor() {
        return BrandingManager.getInstance().getMeetFgColor();
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getMeetFgColorFilter();
    }
}
