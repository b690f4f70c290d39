/*
 * Tracking-list row for file flows. It hosts a FileItemViewHolder presenter in the detail view and
 * fills it with the row's flow and BinderFile on bind. The presenter's file action becomes
 * navigation to the page view.
 */
package com.belrazo.binder.ui.tracking;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.FeedAdapter;
import com.belrazo.binder.ui.flow.file.FileItemViewHolder;

class FileViewHolder extends TrackingViewHolder<FileItemViewHolder> implements FileItemViewHolder.FileItemListener {

    private final Context context;
    /**
     * Same adapter the superclass receives; bind reads items from it.
     */
    private TrackingListAdapter listAdapter;

    FileViewHolder(TrackingListAdapter trackingListAdapter, Context context, View itemView, FeedAdapter adapter) {
        super(trackingListAdapter, itemView, R.layout.partial_file_details, adapter);
        this.context = context;
        this.listAdapter = trackingListAdapter;

        presenter = new FileItemViewHolder(context,
                detailView,
                null,
                null,
                true);
        presenter.setItemListener(this);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        UserFlow item = listAdapter.getItem(position);
        if (item != null) {
            Flow flow = item.getFlow();
            presenter.setFlow(flow);
            // Only flows whose base-object type is 70 reach this holder, which keeps the cast
            // valid.
            presenter.setBaseObject((BinderFile) flow.getBaseObject());
            presenter.bind(position);
        }
    }

    @Override
    public void onFileAction(View v, Flow flow, BinderFile file) {
        // Without a flow there is no id to navigate with, so the action is dropped.
        if (flow == null) return;
        Board2 binder = new Board2();
        // The flow.getTitle() value is the object id for both the new binder and the new file. The
        // file copies only the clicked file's item id.
        binder.setObjectId(flow.getTitle());
        BinderFile binderFile = new BinderFile();
        binderFile.setItemId(file.getItemId());
        binderFile.setObjectId(flow.getTitle());
        ActivityNavigator.navigateToPageView(context, binder, binderFile);
    }

    @Override
    public void onTodoChecked(CompoundButton buttonView, boolean isChecked) {
    }
}
