// Stand-in for the coderhour tooltip (not served): a popup placed next to an anchor view or rectangle.
package com.coderhour.tooltip;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class Tooltip extends PopupWindow {
    public static final int POSITION_TOP = 1;
    public static final int POSITION_LEFT = 2;
    public static final int POSITION_RIGHT = 3;
    public static final int POSITION_BOTTOM = 4;

    private final View content;
    private int position = POSITION_BOTTOM;
    private View anchorView;
    private RectF anchorRect;

    public Tooltip(View content, int width, int height) {
        super(content, width, height);
        this.content = content;
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** Which side of the anchor the tooltip goes: one of the POSITION_ constants. */
    public Tooltip setPosition(int position) {
        this.position = position;
        return this;
    }

    public Tooltip setAnchor(View anchor) {
        this.anchorView = anchor;
        this.anchorRect = null;
        return this;
    }

    /** An anchor given in screen coordinates. */
    public Tooltip setAnchor(RectF anchor) {
        this.anchorRect = anchor;
        this.anchorView = null;
        return this;
    }

    public Tooltip setDismissOnTouchOutside(boolean dismiss) {
        setOutsideTouchable(dismiss);
        setFocusable(dismiss);
        return this;
    }

    public Tooltip setBackgroundColor(int color) {
        content.setBackgroundColor(color);
        return this;
    }

    public Tooltip setBackgroundColorRes(int colorRes) {
        return setBackgroundColor(ContextCompat.getColor(content.getContext(), colorRes));
    }

    /** Shows the tooltip in the window of parent, next to the anchor. */
    public void show(View parent) {
        Rect anchor = new Rect();
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            anchor.set(location[0], location[1], location[0] + anchorView.getWidth(),
                    location[1] + anchorView.getHeight());
        } else if (anchorRect != null) {
            anchorRect.round(anchor);
        }
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int x;
        int y;
        switch (position) {
            case POSITION_TOP:
                x = anchor.centerX() - w / 2;
                y = anchor.top - h;
                break;
            case POSITION_LEFT:
                x = anchor.left - w;
                y = anchor.centerY() - h / 2;
                break;
            case POSITION_RIGHT:
                x = anchor.right;
                y = anchor.centerY() - h / 2;
                break;
            default:
                x = anchor.centerX() - w / 2;
                y = anchor.bottom;
                break;
        }
        showAtLocation(parent, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }
}
