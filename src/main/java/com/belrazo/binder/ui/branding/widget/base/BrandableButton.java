/*
 * Base class for branded buttons: subclasses supply the normal and pressed background drawables
 * and text colors, and applyStyle combines them into a state drawable and a state color list. It
 * runs on each attach to a window and each enabled change, so the look matches the current enabled
 * state. Disabled buttons get a fixed text color and a background from getDisabledBgDrawable,
 * which subclasses may override.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

/**
 * Base button to support branding.
 */
public abstract class BrandableButton extends AppCompatButton {

    public BrandableButton(Context context) {
        super(context);
    }

    public BrandableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyStyle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyStyle();
    }

    protected void applyStyle() {

        // Text is run through BrandingManager.replaceWording each time the style is applied, not
        // only on the first attach.
        if (!TextUtils.isEmpty(getText()))
            this.setText(BrandingManager.getInstance().replaceWording(getText().toString()));

        // setBackground exists only from API 16, so older platforms fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            if (isEnabled()) {
                this.setBackgroundDrawable(KeyboardUtils.createStateDrawable(getNormalBgDrawable(),
                        getPressedBgDrawalbe()));
            } else {
                this.setBackgroundDrawable(getDisabledBgDrawable());
            }
        } else {
            if (isEnabled()) {
                this.setBackground(KeyboardUtils.createStateDrawable(getNormalBgDrawable(),
                        getPressedBgDrawalbe()));
            } else {
                this.setBackground(getDisabledBgDrawable());
            }

        }

        if (isEnabled()) {
            this.setTextColor(KeyboardUtils.createStateColorList(this.getContext(), getNormalFgColor(), getPressedFgColor()));
        } else {
            // Disabled text is a single color rather than a state list, so pressing a disabled
            // button does not change it.
            this.setTextColor(ContextCompat.getColor(BinderAppDelegate.getContext(), R.color.button_text_disabled));
        }

    }

    protected abstract Drawable getNormalBgDrawable();

    protected abstract Drawable getPressedBgDrawalbe();

    protected abstract int getNormalFgColor();

    protected abstract int getPressedFgColor();

    /**
     * Default disabled background: a rounded rectangle filled with mxBg1 and no border, using the
     * same corner radius dimension as the other branded buttons.
     */
    protected Drawable getDisabledBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        drawable.setColor(ContextCompat.getColor(getContext(), R.color.mxBg1));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

}
