/*
 * Checkbox that, once attached to a window, tints layer index 1 of each LayerDrawable among its
 * compound drawables with BrandingManager's common color 3 filter.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingLayerCheckBox extends AppCompatCheckBox {


    public BrandingLayerCheckBox(Context context) {
        super(context);
    }

    public BrandingLayerCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingLayerCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyLayerTint();
    }

    /**
     * The compound drawable array holds left, top, right and bottom entries, and any of them may
     * be null. instanceof skips nulls and non-layer drawables, and a drawable with fewer than two
     * layers is left alone. The tint is set only on attach and does not change with checked state.
     */
    private void applyLayerTint() {
        Drawable[] drawables = super.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                if (ld.getNumberOfLayers() >= 2) {
                    ld.getDrawable(1).setColorFilter(BrandingManager.getInstance().getCommon3ColorFilter());
                }
            }
        }
    }
}
