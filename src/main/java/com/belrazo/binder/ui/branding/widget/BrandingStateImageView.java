/*
 * Image view that picks one of three color filters from its activated and enabled state on every
 * drawable state change. Each filter can come from XML attributes read at construction, from the
 * three setters or, when still null, from BrandingManager's branding, common color 3 or disabled
 * grey filter. Activated is tested before enabled, so an activated view gets the activate filter
 * even when disabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingStateImageView extends AppCompatImageView {

    /**
     * Each filter stays null until a nonzero color is read from XML or its setter is called. Null
     * means the BrandingManager default is used.
     */
    private ColorFilter defaultFilter = null;
    private ColorFilter activateFilter = null;
    private ColorFilter disableFilter = null;

    public BrandingStateImageView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public BrandingStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public BrandingStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Only attributes present in the styled set are visited through getIndex. A color of 0 is
     * treated as unset and falls back to the default filter. Each filter multiplies by black and
     * adds the color, so defaultColor #3366CC sets every pixel's RGB to #3366CC and keeps its
     * alpha.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingStateImageView, defStyleAttr, 0);
        final int n = typedArray.getIndexCount();
        int defaultFilterColor = 0;
        int activateFilterColor = 0;
        int disableFilterColor = 0;
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.BrandingStateImageView_defaultColor) {
                defaultFilterColor = typedArray.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingStateImageView_activateColor) {
                activateFilterColor = typedArray.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingStateImageView_disableColor) {
                disableFilterColor = typedArray.getColor(attr, 0);
            }
        }
        typedArray.recycle();

        if (0 != defaultFilterColor) {
            defaultFilter = new LightingColorFilter(Color.BLACK, defaultFilterColor);
        }
        if (0 != activateFilterColor) {
            activateFilter = new LightingColorFilter(Color.BLACK, activateFilterColor);
        }
        if (0 != disableFilterColor) {
            disableFilter = new LightingColorFilter(Color.BLACK, disableFilterColor);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // When not activated, enabled views get the default filter and the rest get the disable
        // filter.
        if (super.isActivated()) {
            super.setColorFilter(null == activateFilter ?  BrandingManager.getInstance().getBrandingColorFilter() : activateFilter);
        } else if (super.isEnabled()) {
            super.setColorFilter(null == defaultFilter ?  BrandingManager.getInstance().getCommon3ColorFilter() : defaultFilter);
        } else {
            super.setColorFilter(null == disableFilter ?  BrandingManager.getInstance().getDisabledGreyColorFilter() : disableFilter);
        }
    }

    /**
     * The setters accept any color, 0 included, which gives black RGB. They only store the filter,
     * which takes effect at the next drawableStateChanged, since nothing here triggers one.
     */
    public void setDefaultColor(int defaultFilterColor) {
        defaultFilter = new LightingColorFilter(Color.BLACK, defaultFilterColor);
    }

    public void setActivateDefaultColor(int activateFilterColor) {
        activateFilter = new LightingColorFilter(Color.BLACK, activateFilterColor);
    }

    public void setDisableDefaultColor(int disableFilterColor) {
        disableFilter = new LightingColorFilter(Color.BLACK, disableFilterColor);
    }
}
