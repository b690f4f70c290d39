package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.util.BrandingColorUtils;
import com.belrazo.binder.ui.branding.widget.base.BrandableButton;

/**
 * Button with a rounded background in branding color, darkened when pressed. The text uses the
 * branding foreground color in both states.
 */
public class BrandingBgButton extends BrandableButton {
    public BrandingBgButton(Context context) {
        super(context);
    }

    public BrandingBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable getNormalBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(BrandingManager.getInstance().getBrandingColor());
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    @Override
    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The pressed fill is the branding color darkened by 0.15. A new drawable is built on each call, so
        // the branding color is read at the time the base class asks for it.
        drawable.setColor(BrandingColorUtils.darken(BrandingManager.getInstance().getBrandingColor(), 0.15f));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    @Override
    protected int getNormalFgColor() {
        return BrandingManager.getInstance().getBrandingFgColor();
    }

    @Override
    protected int getPressedFgColor() {
        return BrandingManager.getInstance().getBrandingFgColor();
    }
}
