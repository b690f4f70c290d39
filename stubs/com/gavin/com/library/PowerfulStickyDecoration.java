// Stand-in for StickyDecoration (not served): draws a header view above the first item of each group, the top one sticking.
package com.gavin.com.library;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.gavin.com.library.listener.PowerGroupListener;

public class PowerfulStickyDecoration extends RecyclerView.ItemDecoration {
    private final PowerGroupListener listener;
    private final int groupHeight;

    private PowerfulStickyDecoration(PowerGroupListener listener, int groupHeight) {
        this.listener = listener;
        this.groupHeight = groupHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isFirstInGroup(position)) {
            outRect.top = groupHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        String drawnGroup = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            String group = listener.getGroupName(position);
            if (group == null || (i > 0 && !isFirstInGroup(position)) || TextUtils.equals(group, drawnGroup)) {
                continue;
            }
            drawnGroup = group;
            int bottom = Math.max(groupHeight, child.getTop());
            if (i == 0) {
                // The top header sticks until the next group's header pushes it up.
                int next = position + 1;
                if (next < state.getItemCount() && !TextUtils.equals(group, listener.getGroupName(next))
                        && child.getBottom() < bottom) {
                    bottom = child.getBottom();
                }
            }
            drawHeader(c, listener.getGroupView(position), left, right, bottom);
        }
    }

    private boolean isFirstInGroup(int position) {
        String group = listener.getGroupName(position);
        return group != null && (position == 0 || !TextUtils.equals(group, listener.getGroupName(position - 1)));
    }

    private void drawHeader(Canvas c, View header, int left, int right, int bottom) {
        if (header == null) {
            return;
        }
        header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(groupHeight, View.MeasureSpec.EXACTLY));
        header.layout(left, 0, right, groupHeight);
        c.save();
        c.translate(left, bottom - groupHeight);
        header.draw(c);
        c.restore();
    }

    public static class Builder {
        private final PowerGroupListener listener;
        private int groupHeight;

        private Builder(PowerGroupListener listener) {
            this.listener = listener;
        }

        public static Builder init(PowerGroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int groupHeight) {
            this.groupHeight = groupHeight;
            return this;
        }

        public PowerfulStickyDecoration build() {
            return new PowerfulStickyDecoration(listener, groupHeight);
        }
    }
}
