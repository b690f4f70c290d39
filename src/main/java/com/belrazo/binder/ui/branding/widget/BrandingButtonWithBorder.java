/*
 * Rebuilds the button background each time its drawable state changes, as a state list of rounded
 * rectangles with a 1dp stroke. drawableStateChanged first lets BrandingButton and its base update
 * text color and filter. It then replaces the background with a fresh StateListDrawable from
 * createStateBackground, which reads the branding color at that moment. The pressed, disabled and
 * default entries each come from createBorderDrawable.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;

/**
 * Outlined button with a 1dp border in branding color over a transparent fill, plus its own
 * pressed and disabled looks.
 */
public class BrandingButtonWithBorder extends BrandingButton {
    public BrandingButtonWithBorder(Context context) {
        super(context);
    }

    public BrandingButtonWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingButtonWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateBorderBackground();
    }

    /**
     * Uses setBackground from Jelly Bean on and setBackgroundDrawable below it. Each branch gets a
     * newly built drawable.
     */
    private void updateBorderBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(createStateBackground());
        else
            setBackgroundDrawable(createStateBackground());
    }

    /**
     * The stroke width is 1dp converted to pixels for this context. The corner radius comes from
     * mx_button_corner.
     */
    private GradientDrawable createBorderDrawable(int backgroundColor, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(getResources().getDimension(R.dimen.mx_button_corner));
        shape.setColor(backgroundColor);
        shape.setStroke(ActivityUtils.dpToPx(getContext(), 1.0f), borderColor);
        return shape;
    }

    /**
     * StateListDrawable picks the first entry whose state set matches, so order matters. A pressed
     * button gets the mxCommon6 fill even when disabled. A disabled, unpressed button gets an
     * mxBg1 fill and border. The empty set last matches every other state and gives a transparent
     * fill.
     */
    private StateListDrawable createStateBackground() {
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_pressed},
                createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxCommon6), BrandingManager.getInstance().getBrandingColor()));
        res.addState(new int[]{-android.R.attr.state_enabled},
                createBorderDrawable(ContextCompat.getColor(getContext(), R.color.mxBg1), ContextCompat.getColor(getContext(), R.color.mxBg1)));
        res.addState(new int[]{},
                createBorderDrawable(Color.TRANSPARENT, BrandingManager.getInstance().getBrandingColor()));
        return res;
    }

}
