/*
 * Styles a button from a style string. initColors turns the string into cached background and text
 * colors, and applyStyle builds rounded drawables and text colors from them on each attach, each
 * enabled change and each setUIStyle call. The cached colors are set only in the constructors and
 * in setUIStyle, so a later branding change does not reach them until setUIStyle runs again.
 * Disabled buttons ignore the style and use fixed grey colors.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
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
import com.belrazo.binder.ui.branding.util.BrandingColorUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

/*
 * Transaction button will change the colors based on their UI style
 */
public class TransactionButton extends AppCompatButton {
    /**
     * Besides initColors, getNormalBgDrawable reads this field directly, so a direct write changes
     * the border choice at the next applyStyle but changes the fill and text only after
     * setUIStyle.
     */
    public String style = "normal";

    private int backgroundColor;

    private int foregroundColor;

    public TransactionButton(Context context) {
        super(context);
        initColors();
    }

    public TransactionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public TransactionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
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

    /**
     * Maps style to colors: null, empty and "normal" give a white fill with mxCommon3 text,
     * "branding" takes both colors from BrandingManager, and any other string is parsed as a
     * color, so "#FF0000" gives a red fill with mxCommon3 text while an unparseable string falls
     * back to white.
     */
    private void initColors() {
        if (style == null || style.length() == 0) {
            backgroundColor = BinderAppDelegate.getColor(R.color.white);
            foregroundColor = BinderAppDelegate.getColor(R.color.mxCommon3);
        } else if (TextUtils.equals(style, "branding")) {
            backgroundColor = BrandingManager.getInstance().getBrandingColor();
            foregroundColor = BrandingManager.getInstance().getBrandingFgColor();
        } else if (TextUtils.equals(style, "normal")) {
            backgroundColor = BinderAppDelegate.getColor(R.color.white);
            foregroundColor = BinderAppDelegate.getColor(R.color.mxCommon3);
        } else {
            try {
                backgroundColor = Color.parseColor(style);
                foregroundColor = BinderAppDelegate.getColor(R.color.mxCommon3);
            } catch (IllegalArgumentException e) {
                backgroundColor = BinderAppDelegate.getColor(R.color.white);
                foregroundColor = BinderAppDelegate.getColor(R.color.mxCommon3);
            }
        }
    }

    protected Drawable getNormalBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Only the plain white styles get a 1dp mxCommon6 border; branding and parsed colors are
        // drawn without a stroke.
        if (TextUtils.isEmpty(style) || TextUtils.equals(style, "normal")) {
            drawable.setStroke(ActivityUtils.dpToPx(getContext(), 1.0F),
                    ContextCompat.getColor(getContext(), R.color.mxCommon6));
        }
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    protected Drawable getPressedBgDrawalbe() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The pressed fill is derived from the same background color through blendColor with a
        // factor of 0.15, so it follows whichever style is active.
        drawable.setColor(BrandingColorUtils.blendColor(backgroundColor, 0.15f));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    protected int getNormalFgColor() {
        return foregroundColor;
    }

    /**
     * Returns the same color as the normal state, so pressing changes only the background, not the
     * text.
     */
    protected int getPressedFgColor() {
        return foregroundColor;
    }

    protected Drawable getDisabledBgDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(ActivityUtils.dpToPx(getContext(), 1.0F),
                ContextCompat.getColor(getContext(), R.color.mxCommon6));
        drawable.setColor(ContextCompat.getColor(getContext(), R.color.mxCommon7));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.brandable_button_corner));
        return drawable;
    }

    /**
     * Colors must be recomputed before applyStyle, because applyStyle reads only the cached
     * fields.
     */
    public void setUIStyle(String UIStyle) {
        style = UIStyle;
        initColors();
        applyStyle();
    }

    protected void applyStyle() {

        // Text is passed through replaceWording on every call, including each enabled change, not
        // only the first attach.
        if (!TextUtils.isEmpty(getText()))
            setText(BrandingManager.getInstance().replaceWording(getText().toString()));

        // setBackground exists only from API 16, so older platforms use setBackgroundDrawable with
        // the same drawables.
        if (Build.VERSION.SDK_INT < 16) {
            if (isEnabled()) {
                setBackgroundDrawable(KeyboardUtils.createStateDrawable(getNormalBgDrawable(),
                        getPressedBgDrawalbe()));
            } else {
                setBackgroundDrawable(getDisabledBgDrawable());
            }
        } else {
            if (isEnabled()) {
                setBackground(KeyboardUtils.createStateDrawable(getNormalBgDrawable(),
                        getPressedBgDrawalbe()));
            } else {
                setBackground(getDisabledBgDrawable());
            }

        }

        if (isEnabled()) {
            setTextColor(KeyboardUtils.createStateColorList(getContext(), getNormalFgColor(), getPressedFgColor()));
        } else {
            // Disabled text uses mxCommon4 for both normal and pressed states, whatever the style.
            setTextColor(KeyboardUtils.createStateColorList(getContext(), BinderAppDelegate.getColor(R.color.mxCommon4),
                    BinderAppDelegate.getColor(R.color.mxCommon4)));
        }

    }
}
