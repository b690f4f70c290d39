/*
 * Tracking-list row for page flows (base-object type 20). It hosts a file2 PageViewHolder
 * presenter in the detail view, using the file details layout. The presenter is filled with the
 * flow and Page on bind, and page clicks become navigation to the page view.
 */
package com.belrazo.binder.ui.tracking;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.FeedAdapter;

class PageViewHolder extends TrackingViewHolder<com.belrazo.binder.ui.flow.file2.PageViewHolder> implements com.belrazo.binder.ui.flow.file2.PageViewHolder.PageActionListener {

    private final Context context;
    private TrackingListAdapter listAdapter;

    PageViewHolder(TrackingListAdapter trackingListAdapter, Context context, View itemView, FeedAdapter adapter) {
        super(trackingListAdapter, itemView, R.layout.partial_file_details, adapter);
        this.context = context;
        this.listAdapter = trackingListAdapter;

        presenter = new com.belrazo.binder.ui.flow.file2.PageViewHolder(context,
                detailView,
                null,
                null,
                true);
        presenter.setListener(this);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        UserFlow item = listAdapter.getItem(position);
        // The footer position yields a null item and skips the presenter.
        if (item != null) {
            Flow flow = item.getFlow();
            presenter.setFlow(flow);
            presenter.setBaseObject((Page) flow.getBaseObject());
            presenter.bind(position);
        }
    }

    @Override
    public void onPageClick(View v, Flow flow, Page page) {
        // A click without a flow has no id to build the target from and is ignored.
        if (flow == null) return;
        Board2 binder = new Board2();
        // Both the binder and the new Page take flow.getTitle() as their object id; only the item
        // id comes from the clicked page.
        binder.setObjectId(flow.getTitle());
        Page flowPage = new Page();
        flowPage.setItemId(page.getItemId());
        flowPage.setObjectId(flow.getTitle());
        ActivityNavigator.navigateToPageView(context, binder, flowPage);
    }

    @Override
    public void onTodoChecked(CompoundButton buttonView, boolean isChecked) {
    }
}
