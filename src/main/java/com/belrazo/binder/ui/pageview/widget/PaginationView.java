/*
 * Lays out a centred row holding the page text and a small arrow. The arrow is hidden until
 * setGroupShown(true). Callers set the label text and the arrow's visibility, and the view has no
 * page logic of its own.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The page indicator of the page viewer ("3 / 12"). When the page belongs to a group of pages a
 * disclosure arrow is shown too; tapping the view (its click listener) opens the page list.
 */
public class PaginationView extends LinearLayout {

    private final TextView textView;
    private final ImageView groupIndicator;

    public PaginationView(Context context) {
        this(context, null);
    }

    public PaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 8 dp, which gives 16 px at density 2. The view gets the full value left and right and
        // half of it, 8 px, above and below.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        groupIndicator = new ImageView(context);
        groupIndicator.setImageResource(android.R.drawable.arrow_down_float);
        groupIndicator.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Half the padding separates the arrow from the text. It takes no space while the arrow is
        // hidden because it is GONE.
        lp.leftMargin = pad / 2;
        addView(groupIndicator, lp);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Shows the arrow telling that the page is part of a group of pages. */
    public void setGroupShown(boolean shown) {
        // GONE rather than INVISIBLE, so the row shrinks around the text when no group is shown.
        groupIndicator.setVisibility(shown ? VISIBLE : GONE);
    }
}
