/*
 * Tracking-list row for comment flows. The constructor builds a feed comment presenter inside the
 * row's detail view and passes itself twice, so the presenter's button and root-view callbacks
 * come back here. bind feeds the row's flow and message into the presenter, and clicks on the root
 * view go back through onItemClick.
 */
package com.belrazo.binder.ui.tracking;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FeedAdapter;

class CommentViewHolder extends TrackingViewHolder<com.belrazo.binder.ui.flow.feed.CommentViewHolder> implements com.belrazo.binder.ui.flow.feed.CommentViewHolder.ButtonClickListener, com.belrazo.binder.ui.flow.feed.CommentViewHolder.RootViewClickListener {
    CommentViewHolder(TrackingListAdapter trackingListAdapter, Context context, View itemView, FeedAdapter detailsAdapter) {
        super(trackingListAdapter, itemView, R.layout.partial_text_message_details, detailsAdapter);

        presenter = new com.belrazo.binder.ui.flow.feed.CommentViewHolder(context,
                detailView,
                null,
                this,
                this,
                null,
                true);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        UserFlow item = trackingListAdapter.getItem(position);
        // getItem returns null for the footer position; a null item leaves the presenter
        // untouched.
        if (item != null) {
            Flow flow = item.getFlow();
            presenter.setFlow(flow);
            // The cast holds because getItemViewType sends only flows whose base-object type is 10
            // to this holder.
            presenter.setBaseObject((Message2) flow.getBaseObject());
            presenter.setMaxLines(2);
            presenter.setEllipsize(TextUtils.TruncateAt.END);
            presenter.bind(position);
        }
    }

    @Override
    public void onButtonClick(View v) {
    }

    @Override
    public void onRootViewClick(View v) {
        // getAdapterPosition gives the row's current position in the adapter at the moment of the
        // click.
        onItemClick(v, getAdapterPosition());
    }
}
