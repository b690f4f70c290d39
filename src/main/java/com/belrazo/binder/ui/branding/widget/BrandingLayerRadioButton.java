/*
 * Keeps layer index 1 of each LayerDrawable compound drawable in step with the checked state by
 * reapplying the tint on attach and on every setChecked call. Both paths share applyLayerTint,
 * which reads BrandingManager filters at call time.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

/**
 * Radio button that tints layer index 1 of each LayerDrawable compound drawable: branding color
 * when checked, common color 3 otherwise.
 */
public class BrandingLayerRadioButton extends AppCompatRadioButton {
    public BrandingLayerRadioButton(Context context) {
        super(context);
    }

    public BrandingLayerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingLayerRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyLayerTint();
    }

    /**
     * The tint follows super.setChecked so that isChecked already returns the new value when the
     * filter is chosen.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        applyLayerTint();
    }

    /**
     * Null entries and drawables that are not LayerDrawable fail instanceof and are skipped. The
     * layer-count check avoids indexing a single-layer drawable. In a two-layer drawable, index 1
     * is the upper layer that gets tinted.
     */
    private void applyLayerTint() {
        Drawable[] drawables = super.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                if (ld.getNumberOfLayers() >= 2) {
                    ld.getDrawable(1).setColorFilter(isChecked() ? BrandingManager.getInstance().getBrandingColorFilter() : BrandingManager.getInstance().getCommon3ColorFilter());
                }
            }
        }
    }
}
