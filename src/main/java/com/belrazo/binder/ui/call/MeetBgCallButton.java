/*
 * Stacks an ImageView over a small centered TextView in a vertical, clickable layout. The label
 * comes from android:text in XML or from setText. setEnabled keeps both children and the whole
 * button's opacity in step with the enabled state.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A call-screen button: an icon above a label. Disabled buttons are drawn dimmed.
 */
public class MeetBgCallButton extends LinearLayout {

    private final ImageView iconView;
    private final TextView labelView;

    public MeetBgCallButton(Context context) {
        this(context, null);
    }

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // Only android:text is read, at index 0 of the one-entry attribute array.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            // The TypedArray is recycled right after reading, as the platform requires.
            a.recycle();
            if (text != null) labelView.setText(text);
        }
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public void setText(int stringRes) {
        labelView.setText(stringRes);
    }

    public void setTextColor(int color) {
        labelView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The children get the same state, so drawables and text colors that depend on state
        // follow it.
        iconView.setEnabled(enabled);
        labelView.setEnabled(enabled);
        // Disabled buttons drop to 40 percent opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
