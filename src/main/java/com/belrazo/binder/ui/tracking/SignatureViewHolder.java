/*
 * Tracking-list row for signature flows (base-object type 50). It hosts the signature presenter
 * and fills it with the flow and SignatureFile on bind. The presenter's sign and decline callbacks
 * become feed actions sent to the shared FeedActionListener.
 */
package com.belrazo.binder.ui.tracking;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FeedAdapter;

class SignatureViewHolder extends TrackingViewHolder<com.belrazo.binder.ui.flow.signature.SignatureViewHolder> implements com.belrazo.binder.ui.flow.signature.SignatureViewHolder.SignatureFlowListener {

    /**
     * May be null; then sign and decline clicks do nothing.
     */
    private final FeedAdapter.FeedActionListener callback;

    SignatureViewHolder(TrackingListAdapter trackingListAdapter, Context context, View itemView, FeedAdapter adapter, FeedAdapter.FeedActionListener callback) {
        super(trackingListAdapter, itemView, R.layout.partial_signature_details, adapter);

        presenter = new com.belrazo.binder.ui.flow.signature.SignatureViewHolder(context,
                detailView,
                null,
                this,
                true);
        this.callback = callback;
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // Items are read from the superclass's trackingListAdapter; a null item at the footer
        // position leaves the presenter untouched.
        UserFlow item = trackingListAdapter.getItem(position);
        if (item != null) {
            Flow flow = item.getFlow();
            presenter.setFlow(flow);
            presenter.setBaseObject((SignatureFile) flow.getBaseObject());
            presenter.bind(position);
        }
    }

    @Override
    public void onDecline(View v) {
        if (callback != null) {
            // The item is looked up by the holder's current adapter position and is null when
            // there is no adapter or at the footer position. The action is sent even then, with a
            // null item.
            UserFlow item = trackingListAdapter != null ? trackingListAdapter.getItem(getAdapterPosition()) : null;
            callback.onFeedAction(FeedAdapter.FeedAction.DECLINE_SIGN, null, v, item);
        }
    }

    @Override
    public void onSign(View v) {
        if (callback != null) {
            UserFlow item = trackingListAdapter != null ? trackingListAdapter.getItem(getAdapterPosition()) : null;
            callback.onFeedAction(FeedAdapter.FeedAction.SIGN, null, v, item);
        }
    }
}
