/*
 * Item decoration that reserves the divider's intrinsic height under every child and paints the
 * divider into that gap. getItemOffsets and onDraw must use the same height: the first makes the
 * room and the second fills it. sectionListener is only stored here.
 */
package com.belrazo.binder.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List-mode decoration of the files screen: draws the given divider below each row. With a
 * null divider it takes no room and draws nothing.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by the screen that owns the list.
     */
    public interface SectionListener {
    }

    private final Drawable divider;
    private SectionListener sectionListener;

    public SectionDecoration(Drawable divider) {
        this.divider = divider;
    }

    public void setSectionListener(SectionListener listener) {
        this.sectionListener = listener;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null) {
            // This is a bottom inset only, so the last row gets a divider gap too.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        // The divider spans the list's inner width, inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The child's laid-out bottom is the top of the gap that getItemOffsets reserved.
            int top = child.getBottom();
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
