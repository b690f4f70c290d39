/*
 * A footer holder that shows a "no more" message. The type fixed at construction picks the icon
 * and text: 0 highlights, 1 mentions, 2 to-dos, 3 bookmarks. Any other type leaves the views as
 * inflated. HighlightsAdapter passes 3, so its footer shows the bookmark icon with
 * No_more_bookmarks. Clicks do nothing.
 */
package com.belrazo.binder.ui.highlights;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.tracking.TrackingListAdapter;
import com.belrazo.binder.ui.widget.ItemViewHolder;

public class EmptyStateHolder extends ItemViewHolder {

    private int viewType = 0;
    private ImageView icon;
    private TextView infoText;
    private TrackingListAdapter adapter;

    public EmptyStateHolder(View view, TrackingListAdapter adapter, int type) {
        super(view);
        this.viewType = type;
        this.adapter = adapter;
        // A layout lacking either id is tolerated, because bind null-checks both views.
        icon = view.findViewById(R.id.iv_icon);
        infoText = view.findViewById(R.id.tv_info);
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void bind(int position) {
        // The position is ignored; what is shown depends only on the type given at construction.
        if (viewType == 0) {
            if (icon != null) {
                icon.setImageResource(R.drawable.tab_flow);
            }
            if (infoText != null) {
                infoText.setText(R.string.No_more_highlights);
            }
        } else if (viewType == 1) {
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_mentions);
            }
            if (infoText != null) {
                infoText.setText(R.string.No_more_mentions);
            }
        } else if (viewType == 2) {
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_flow_todo_completed);
            }
            if (infoText != null) {
                infoText.setText(R.string.No_more_to_dos);
            }
        } else if (viewType == 3) {
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_bookmark);
            }
            if (infoText != null) {
                infoText.setText(R.string.No_more_bookmarks);
            }
        }
    }
}
