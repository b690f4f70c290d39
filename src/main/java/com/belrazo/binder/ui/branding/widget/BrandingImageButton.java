/*
 * Image button whose normal state uses the branding color filter and whose disabled filter can be
 * set in XML through disableColor. Each constructor calls the matching super constructor, then
 * readAttributes. That method turns a nonzero disableColor into a LightingColorFilter.
 * getDisabledColorFilter falls back to ColorFilterButton's filter when none was set.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.ColorFilterButton;

public class BrandingImageButton extends ColorFilterButton {

    /**
     * Null unless a nonzero disableColor was read. A value of 0 counts as unset.
     */
    private LightingColorFilter disabledColorFilter;

    public BrandingImageButton(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public BrandingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public BrandingImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getBrandingColorFilter();
    }

    @Override
    protected ColorFilter getDisabledColorFilter() {
        return null == disabledColorFilter ? super.getDisabledColorFilter() : disabledColorFilter;
    }

    /**
     * With black as multiplier and the attribute color added, the filter sets every pixel's RGB to
     * that color and keeps alpha. For example, #888888 gives a flat grey icon.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingImageButton, defStyleAttr, 0);
        final int n = typedArray.getIndexCount();
        int disableFilterColor = 0;
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.BrandingImageButton_disableColor) {
                disableFilterColor = typedArray.getColor(attr, 0);
            }
        }
        // The TypedArray is recycled once its values are read and is not used after this line.
        typedArray.recycle();
        if (0 != disableFilterColor) {
            disabledColorFilter = new LightingColorFilter(Color.BLACK, disableFilterColor);
        }
    }
}
