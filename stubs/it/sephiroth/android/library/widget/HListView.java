// Stand-in for sephiroth's HListView (not served): a horizontally scrolling row of the adapter's item views.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
    private final HorizontalScrollView scroller;
    private final LinearLayout row;
    private ListAdapter adapter;
    private int checkedPosition = -1;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Only one item is checked at a time; checking another unchecks the previous one. */
    public void setItemChecked(int position, boolean checked) {
        // Choice mode is never consulted, unlike the library, which like ListView ignores this in
        // none mode and allows several checked in multiple mode.
        if (checked) {
            checkedPosition = position;
        } else if (checkedPosition == position) {
            checkedPosition = -1;
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            setChecked(row.getChildAt(i), i == checkedPosition);
        }
    }

    /** Scrolls so that the item at position starts at the left edge. */
    public void setSelection(final int position) {
        // Scrolls smoothly once the posted runnable runs, where the library jumps straight to the
        // item.
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < row.getChildCount()) {
                    scroller.smoothScrollTo(row.getChildAt(position).getLeft(), 0);
                }
            }
        });
    }

    private static void setChecked(View child, boolean checked) {
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        } else {
            child.setActivated(checked);
        }
    }
}
