/*
 * Switch whose thumb and track colors follow the app branding unless the layout supplies its own
 * on or off color. The constructors read the optional XML colors into fields. On each attach those
 * fields are merged with the current BrandingManager colors into two three-state ColorStateLists,
 * one for the thumb and one for the track, which are handed to KeyboardUtils.tint. Because the
 * lists are built at attach time, a branding change only shows after the view is attached again.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

public class BrandingSwitch extends SwitchCompat {
    /**
     * Custom colors from XML, where 0 means unset. disableColor has no branding fallback, so
     * without the attribute the disabled state gets 0, which is fully transparent.
     */
    private int onColor = 0;
    private int offColor = 0;
    private int disableColor;


    public BrandingSwitch(final Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public BrandingSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public BrandingSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final Resources.Theme theme = context.getTheme();
        // getIndexCount and getIndex below visit only the attributes that actually have a value,
        // so an absent one leaves its field at the default.
        final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.BrandingSwitch, defStyleAttr, 0);
        final int indexCount = array.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            final int attr = array.getIndex(i);
            if (attr == R.styleable.BrandingSwitch_onColor)
                onColor = array.getColor(attr, 0);
            else if (attr == R.styleable.BrandingSwitch_offColor) {
                offColor = array.getColor(attr, 0);
            } else if (attr == R.styleable.BrandingImageButton_disableColor) {
                disableColor = array.getColor(attr, 0);
            }
        }
        // Returns the TypedArray to the shared pool, so it must come after all the reads.
        array.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A color of 0 means no custom color was set, so the branding color is used
        int _onColor = BrandingManager.getInstance().getBrandingColor();
        if (onColor != 0)
            _onColor = onColor;
        int _offColor = BrandingManager.getInstance().getCommon3Color();
        if (offColor != 0)
            _offColor = offColor;

        // ColorStateList picks the first state set that matches, so the order matters. A checked,
        // enabled switch gets _onColor. Any disabled switch gets disableColor, even when checked.
        // The empty set catches the rest, so an unchecked, enabled switch gets _offColor.
        final int[] colors = new int[]{_onColor, disableColor, _offColor};
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled},  // on
                new int[]{-android.R.attr.state_enabled},                                  // disabled
                new int[]{}  // off
        };
        ColorStateList thumbStateList = new ColorStateList(states, colors);
        KeyboardUtils.tint(getThumbDrawable(), thumbStateList);

        // The track uses lighter defaults than the thumb, but a custom onColor or offColor
        // overrides both, so thumb and track then share that color.
        _onColor = BrandingManager.getInstance().getLightBrandingColor();
        if (onColor != 0)
            _onColor = onColor;
        _offColor = BrandingManager.getInstance().getCommon4Color();
        if (offColor != 0)
            _offColor = offColor;
        final int[] _colors = new int[]{
                _onColor, disableColor, _offColor
        };
        final int[][] _states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled},  // on
                new int[]{-android.R.attr.state_enabled},                                  // disabled
                new int[]{}  // off
        };
        ColorStateList trackStateList = new ColorStateList(_states, _colors);
        KeyboardUtils.tint(getTrackDrawable(), trackStateList);
    }
}
