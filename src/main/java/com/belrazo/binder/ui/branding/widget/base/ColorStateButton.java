/*
 * Base button whose text and compound drawables share one color state list built from the
 * subclass's normal text color and a disabled color. The list is set as the text color in each
 * constructor and used to tint each compound drawable whenever the drawable state changes; wording
 * replacement runs on attach.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

/**
 * Base widget that support color state.
 */
public abstract class ColorStateButton extends AppCompatButton {

    public ColorStateButton(Context context) {
        super(context);
        // This calls getNormalTextColor during construction, before any subclass field initializer
        // or constructor body runs, so implementations must not depend on subclass state.
        applyTextColor();
    }

    public ColorStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextColor();
    }

    public ColorStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTextColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!TextUtils.isEmpty(getText()))
            this.setText(BrandingManager.getInstance().replaceWording(getText().toString()));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Slots are left, top, right and bottom; null slots are skipped.
        Drawable[] drawables = super.getCompoundDrawables();
        if (drawables != null) {

            if (drawables != null && drawables.length > 0 && drawables[0] != null)
                KeyboardUtils.tintDrawable(drawables[0], getColorStateList());
            if (drawables != null && drawables.length > 1 && drawables[1] != null)
                KeyboardUtils.tintDrawable(drawables[1], getColorStateList());
            if (drawables != null && drawables.length > 2 && drawables[2] != null)
                KeyboardUtils.tintDrawable(drawables[2], getColorStateList());
            if (drawables != null && drawables.length > 3 && drawables[3] != null)
                KeyboardUtils.tintDrawable(drawables[3], getColorStateList());
        }
    }

    protected abstract ColorFilter getNormalColorFilter();

    protected abstract int getNormalTextColor();

    protected int getDisabledTextColor() {
        return ContextCompat.getColor(getContext(), R.color.mxCommon5);
    }

    // Private APIs

    private void applyTextColor() {
        super.setTextColor(getColorStateList());
    }

    /**
     * Built once on first use and then reused, so later changes to the normal or disabled color
     * are not picked up.
     */
    private ColorStateList colorStateList;
    private ColorStateList getColorStateList() {
        if (colorStateList == null) {
            int[] colors = new int[]{getNormalTextColor(), getDisabledTextColor()};
            int[][] states = new int[2][];
            states[0] = new int[]{android.R.attr.state_enabled};
            // An empty state set matches any state and entries are checked in order, so a disabled
            // view, lacking state_enabled, falls through to this second entry and gets
            // getDisabledTextColor.
            states[1] = new int[]{};
            colorStateList = new ColorStateList(states, colors);
        }
        return colorStateList;
    }
}
