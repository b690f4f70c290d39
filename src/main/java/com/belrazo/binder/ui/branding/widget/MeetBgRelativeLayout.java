/*
 * Relative layout whose background is tinted with the meet color when enabled and with the
 * disabled grey color when not.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

public class MeetBgRelativeLayout extends RelativeLayout {

    public MeetBgRelativeLayout(Context context) {
        super(context);
    }

    public MeetBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetBgRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Checked on each state change after the parent has updated, so calling setEnabled
        // switches the tint. Both colors are fetched from BrandingManager each time.
        if(super.isEnabled())
            KeyboardUtils.tint(getBackground(), BrandingManager.getInstance().getMeetColor());
        else
            KeyboardUtils.tint(getBackground(), BrandingManager.getInstance().getDisabledGreyColor());
    }
}
