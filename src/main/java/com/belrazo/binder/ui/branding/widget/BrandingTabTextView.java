/*
 * Tab label that runs its text through BrandingManager.replaceWording and applies a
 * selection-dependent text color each time it is attached.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;

/**
 * Text view that automatically update text color based on branding settings
 * It will use branding color when TextView is selected, and use slide text color when TextView is not selected
 */
public class BrandingTabTextView extends AppCompatTextView {

    /**
     * Built on the first attach and never rebuilt, so a branding color change after that is not
     * reflected by this instance.
     */
    private ColorStateList colorStateList;

    public BrandingTabTextView(Context context) {
        super(context);
    }

    public BrandingTabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTabTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Null or empty text is skipped. Otherwise the wording replacement runs again on every
        // attach, applied to text that may already have been replaced.
        if (!TextUtils.isEmpty(getText())) {
            setText(BrandingManager.getInstance().replaceWording(getText().toString()));
        }
        applyTextColor();
    }

    private void applyTextColor() {
        if(colorStateList == null){
            colorStateList= createColorStateList(BinderAppDelegate.getColor(R.color.clr_slide_text), BrandingManager.getInstance().getBrandingColor());
        }
        super.setTextColor(colorStateList);
    }

    private ColorStateList createColorStateList(int normal, int selected) {
        final int[] colors = new int[]{
                normal, selected
        };
        // Each row pairs with the same position in colors: unselected maps to normal and selected
        // maps to the branding color. The two sets exclude each other, so their order does not
        // change the result.
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_selected},  // normal
                new int[]{android.R.attr.state_selected}               // selected
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }
}
