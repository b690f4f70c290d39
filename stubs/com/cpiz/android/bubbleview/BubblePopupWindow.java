// Stand-in for bubbleview (not served): a popup holding a bubble view, placed next to an anchor with its arrow toward it.
package com.cpiz.android.bubbleview;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BubblePopupWindow extends PopupWindow {
    private final View contentView;
    private final BubbleStyle bubble;

    public BubblePopupWindow(View contentView, BubbleStyle bubble) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.contentView = contentView;
        this.bubble = bubble;
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** A touch on the bubble itself closes it. */
    public void setCancelOnTouch(boolean cancel) {
        contentView.setOnClickListener(cancel ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } : null);
    }

    /** A touch outside the bubble closes it. */
    public void setCancelOnTouchOutside(boolean cancel) {
        setOutsideTouchable(cancel);
        setFocusable(cancel);
    }

    /**
     * Shows the bubble at pos relative to anchor. Margins move it away from the anchor; negative
     * margins make it overlap.
     */
    public void showArrowTo(View anchor, RelativePos pos, int marginH, int marginV) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + anchor.getWidth();
        int bottom = top + anchor.getHeight();
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();

        int x;
        switch (pos.getHorizontalRelate()) {
            case RelativePos.TO_LEFT_OF:
                x = left - w - marginH;
                break;
            case RelativePos.TO_RIGHT_OF:
                x = right + marginH;
                break;
            case RelativePos.ALIGN_LEFT:
                x = left + marginH;
                break;
            case RelativePos.ALIGN_RIGHT:
                x = right - w - marginH;
                break;
            default:
                x = (left + right - w) / 2;
                break;
        }
        int y;
        switch (pos.getVerticalRelate()) {
            case RelativePos.ABOVE:
                y = top - h - marginV;
                break;
            case RelativePos.BELOW:
                y = bottom + marginV;
                break;
            case RelativePos.ALIGN_TOP:
                y = top + marginV;
                break;
            case RelativePos.ALIGN_BOTTOM:
                y = bottom - h - marginV;
                break;
            default:
                y = (top + bottom - h) / 2;
                break;
        }

        BubbleStyle.ArrowDirection direction;
        if (pos.getVerticalRelate() == RelativePos.BELOW) {
            direction = BubbleStyle.ArrowDirection.Up;
        } else if (pos.getVerticalRelate() == RelativePos.ABOVE) {
            direction = BubbleStyle.ArrowDirection.Down;
        } else if (pos.getHorizontalRelate() == RelativePos.TO_LEFT_OF) {
            direction = BubbleStyle.ArrowDirection.Right;
        } else if (pos.getHorizontalRelate() == RelativePos.TO_RIGHT_OF) {
            direction = BubbleStyle.ArrowDirection.Left;
        } else {
            direction = BubbleStyle.ArrowDirection.None;
        }
        if (bubble != null) {
            bubble.setArrowDirection(direction);
            bubble.setArrowPosPolicy(BubbleStyle.ArrowPosPolicy.TargetCenter);
            bubble.setArrowPosDelta(0);
            bubble.setArrowTo(anchor);
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
