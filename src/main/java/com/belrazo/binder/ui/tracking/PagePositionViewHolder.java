/*
 * Tracking-list row for page-position comments (base-object type 30). It hosts the
 * position-comment presenter with its background turned off and, on bind, passes it the row's flow
 * and PositionComment.
 */
package com.belrazo.binder.ui.tracking;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FeedAdapter;
import com.belrazo.binder.ui.flow.positioncomment.CommentViewHolder;

class PagePositionViewHolder extends TrackingViewHolder<CommentViewHolder> {
    private TrackingListAdapter listAdapter;
    private final FeedAdapter.FeedActionListener callback;

    PagePositionViewHolder(TrackingListAdapter trackingListAdapter, Context context, View itemView, FeedAdapter adapter, FeedAdapter.FeedActionListener callback) {
        super(trackingListAdapter, itemView, R.layout.layout_position_details, adapter);
        this.listAdapter = trackingListAdapter;
        presenter = new CommentViewHolder(context, detailView, null, true);
        presenter.setShowBg(false);
        this.callback = callback;
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        UserFlow item = listAdapter.getItem(position);
        // getItem returns null at the footer position, in which case the presenter is not updated.
        if (item != null) {
            Flow flow = item.getFlow();
            presenter.setFlow(flow);
            // The cast relies on getItemViewType mapping base-object type 30 to view type 6, the
            // only type that builds this holder.
            presenter.setBaseObject((PositionComment) flow.getBaseObject());
            presenter.bind(position);
        }
    }
}
