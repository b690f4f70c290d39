/*
 * Rounded red count badge that hides itself when its text is empty or "0", as long as hideOnNull
 * is set. Every text change goes through the setText override, which decides visibility, so
 * setBadgeCount, setHideOnNull and init all rely on it. setBadgeVisible switches to a small empty
 * dot instead.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;

public class BadgeView extends AppCompatTextView {

    private boolean hideOnNull = true;

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    private void init() {
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        int dp5 = dipToPx(5);
        int dp1 = dipToPx(1);
        setPadding(dp5, dp1, dp5, dp1);

        // A 9dp radius on every corner gives a pill shape around the padded text.
        setBadgeBackground(9, BinderAppDelegate.getColor(R.color.mxColorDanger));
        setGravity(Gravity.CENTER);
        setHideOnNull(true);
        setBadgeCount(0);
    }

    public void setBadgeBackground(int indp, int badgeColor) {
        int radius = dipToPx(indp);
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
        float[] radiusArray = {radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape roundRect = new RoundRectShape(radiusArray, null, null);
        ShapeDrawable bgDrawable = new ShapeDrawable(roundRect);
        bgDrawable.getPaint().setColor(badgeColor);
        super.setBackgroundDrawable(bgDrawable);
    }


    public boolean isHideOnNull() {
        return hideOnNull;
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Re-applying the current text runs the visibility rule again under the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only empty text or exactly "0" hides the badge; "00" or " 0" stays visible.
        if (isHideOnNull() && (TextUtils.isEmpty(text) || text.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(text, type);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
    }

    public Integer getBadgeCount() {
        // Returns null for text that is not a plain integer, such as the empty text left by
        // setBadgeVisible(true).
        Integer integer = null;
        if (getText() != null) {
            String text = getText().toString();
            try {
                integer = Integer.parseInt(text);
            } catch (NumberFormatException e) {
            }
        }
        return integer;
    }

    private int dipToPx(float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 5dp gives 7.5 +
        // 0.5 = 8px.
        return (int) ((dip * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public void setBadgeVisible(boolean visible) {
        if (visible) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
            setBadgeBackground(6, BinderAppDelegate.getColor(R.color.mxColorDanger));
            // Empty text makes setText hide the badge under hideOnNull, so visibility is forced on
            // afterwards. The 6sp size and 6dp background stay for later counts until changed.
            setText("");
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
