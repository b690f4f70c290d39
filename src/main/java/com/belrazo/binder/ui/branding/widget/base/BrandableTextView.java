/*
 * Base text view whose text color and compound-drawable tint follow its enabled state: subclasses
 * supply the normal text color and color filter, while disabled views use mxCommon4 text and the
 * shared grey filter. Colors and filters are applied on attach and on each setEnabled call, while
 * wording replacement runs only on attach.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;

public abstract class BrandableTextView extends AppCompatTextView {
    public BrandableTextView(Context context) {
        super(context);
    }

    public BrandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyTextColor();
        applyDrawableFilters();
        if (!TextUtils.isEmpty(getText()))
            this.setText(BrandingManager.getInstance().replaceWording(getText().toString()));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyTextColor();
        applyDrawableFilters();
    }

    /**
     * Sets a single color, not a state list, so it has to be reapplied whenever the enabled state
     * changes, which setEnabled does.
     */
    private void applyTextColor() {
        if (isEnabled())
            super.setTextColor(getNormalTextColor());
        else
            super.setTextColor(getResources().getColor(R.color.mxCommon4));
    }

    private void applyDrawableFilters() {
        // The array holds the left, top, right and bottom drawables; empty slots are null and are
        // skipped below.
        Drawable[] drawables = super.getCompoundDrawables();

        if (drawables != null) {
            // The filter is chosen once from the enabled state and the same instance is set on
            // every drawable present.
            ColorFilter filter;
            if (isEnabled()) {
                filter = getNormalColorFilter();
            } else {
                filter = BrandingManager.getInstance().getDisabledGreyColorFilter();
            }

            if (drawables != null && drawables.length > 0 && drawables[0] != null)
                drawables[0].setColorFilter(filter);
            if (drawables != null && drawables.length > 1 && drawables[1] != null)
                drawables[1].setColorFilter(filter);
            if (drawables != null && drawables.length > 2 && drawables[2] != null)
                drawables[2].setColorFilter(filter);
            if (drawables != null && drawables.length > 3 && drawables[3] != null)
                drawables[3].setColorFilter(filter);
        }
    }

    protected abstract int getNormalTextColor();

    protected abstract ColorFilter getNormalColorFilter();
}
