/*
 * Wraps a feed row view, finding its first TextView once by depth-first search and using it for
 * the voice-message duration. bind stores the feed as the view's tag, copies the holder's showing
 * flag into the feed, and shows or hides the duration based on the feed's comment widget.
 * setShowing only affects feeds bound after it is called.
 */
package com.belrazo.binder.ui.flow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.base.CommentItemState;
import com.belrazo.binder.ui.vo.DecoratedFeed;

/**
 * The part of a feed row that shows a voice message: the view keeps the bound feed as its tag,
 * and its first text view shows the message's duration (m:ss).
 */
public class FeedItemHolder {
    public final View view;
    private final TextView durationView;
    private boolean showing;

    public FeedItemHolder(View view) {
        this.view = view;
        this.durationView = findText(view);
    }

    /**
     * Searches children in order, depth first, so a TextView nested in an early child wins over a
     * later direct child. Returns null when the row has none, and the duration calls then do
     * nothing.
     */
    private static TextView findText(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String formatDuration(long millis) {
        // Negative input counts as 0. For example, 125000 ms gives 125 s, shown as "2:05"; minutes
        // never roll over into hours.
        long seconds = Math.max(0, millis) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void bind(DecoratedFeed feed) {
        view.setTag(feed);
        if (feed != null) {
            feed.setShowing(showing);
        }
        CommentItemState state = feed != null ? feed.getCommentWidget() : null;
        if (durationView != null) {
            // A comment time of 0 still shows "0:00"; only a negative time or a missing widget
            // hides the text.
            if (state != null && state.getCommentTime() >= 0) {
                durationView.setText(formatDuration(state.getCommentTime()));
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the bound feed is the one being shown (played) now.
     */
    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void setDurationColor(int color) {
        if (durationView != null) {
            durationView.setTextColor(color);
        }
    }
}
