/*
 * Text view for navigation areas. Its text takes the nav foreground color when the navbar is
 * customized and otherwise the color from its own android:textColor. Each constructor reads that
 * color once, after the parent constructor. The color filter always uses the nav foreground
 * filter, whether or not the navbar is customized.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.base.BrandableTextView;

public class NavFgTextView extends BrandableTextView {

    /**
     * The resolved android:textColor, or Color.BLACK when none resolves. Used only while the
     * navbar is not customized.
     */
    private int textColor;

    public NavFgTextView(Context context) {
        super(context);
        readTextColor(context, null);
    }

    public NavFgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextColor(context, attrs);
    }

    public NavFgTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTextColor(context, attrs);
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getNavFgColorFilter();
    }

    @Override
    protected int getNormalTextColor() {
        return BrandingManager.getInstance().isNavbarCustomized() ? BrandingManager.getInstance().getNavFgColor() : textColor;
    }

    private void readTextColor(final Context context, final AttributeSet attrs) {
        final int[] attrsArray = {
                android.R.attr.textColor
        };
        // Only one attribute is requested, so index 0 is android:textColor. recycle then returns
        // the array to the pool.
        final TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        textColor = ta.getColor(0, Color.BLACK);
        ta.recycle();
    }
}
