/*
 * Linear layout whose background is tinted with the meet color through KeyboardUtils.tint.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

public class MeetBgLinearLayout extends LinearLayout {

    public MeetBgLinearLayout(Context context) {
        super(context);
    }

    public MeetBgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetBgLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        // Runs after the parent updates its state, on every drawable state change. The same color
        // is used whatever the state, so pressed or disabled looks are not told apart here.
        super.drawableStateChanged();
        KeyboardUtils.tint(getBackground(), BrandingManager.getInstance().getMeetColor());
    }
}
