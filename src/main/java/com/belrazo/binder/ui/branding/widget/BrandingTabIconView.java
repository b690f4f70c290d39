/*
 * Tab icon tinted with the branding color filter while selected and with the common4 filter
 * otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingTabIconView extends AppCompatImageView {

    public BrandingTabIconView(Context context) {
        super(context);
    }

    public BrandingTabIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTabIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged runs on every state change, including selection, so the filter is
        // fetched from BrandingManager afresh each time and tracks the current selection.
        if (super.isSelected())
            super.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        else
            super.setColorFilter(BrandingManager.getInstance().getCommon4ColorFilter());
    }

}
