/*
 * Limits the text to three lines with an end ellipsis. performClick toggles the line limit between
 * three and unlimited, and only text that overflows can be expanded. Collapsing always works. The
 * listener is told before super.performClick runs the view's own click listener.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Text that shows at most three lines, ending in an ellipsis. A click on text that does not fit
 * expands it to full length, the next click collapses it again; the listener hears each change
 * before the view's own click listener runs.
 */
public class ExpandableTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 3;

    public interface ExpandListener {
        void onExpand(ExpandableTextView view);

        void onCollapse(ExpandableTextView view);
    }

    private ExpandListener expandListener;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    /**
     * Whether the text needs more lines than the collapsed view shows.
     */
    boolean isExpandable() {
        // False until the text has been laid out. Otherwise it is true when the layout has more
        // than three lines or the last line is ellipsized.
        return getLayout() != null
                && (getLayout().getLineCount() > COLLAPSED_LINES
                || getLayout().getEllipsisCount(getLayout().getLineCount() - 1) > 0);
    }

    @Override
    public boolean performClick() {
        if (expanded) {
            expanded = false;
            setMaxLines(COLLAPSED_LINES);
            if (expandListener != null) {
                expandListener.onCollapse(this);
            }
        } else if (isExpandable()) {
            expanded = true;
            setMaxLines(Integer.MAX_VALUE);
            if (expandListener != null) {
                expandListener.onExpand(this);
            }
        }
        return super.performClick();
    }
}
