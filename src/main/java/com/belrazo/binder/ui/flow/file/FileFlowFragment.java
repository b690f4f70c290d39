/*
 * Plugs a file flow into the shared detail screen by overriding its two factory hooks:
 * FilePresenter as the presenter, and a FileItemViewHolder built on layout_file_details as the
 * details header.
 */
package com.belrazo.binder.ui.flow.file;

import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.flow.FlowPresenter;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.flow.file2.FileDetailFragment;

/**
 * Detail screen of a file flow (base object type 70, a BinderFile): the page flow screen of
 * FileDetailFragment with the file's presenter and view holder.
 */
public class FileFlowFragment extends FileDetailFragment {

    public static final String FRAGMENT_TAG = "file_flow_fragment";

    @Override
    protected FlowPresenter createPresenter() {
        return new FilePresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        // attachToRoot is false: recyclerView only supplies layout parameters, and the holder's
        // view is attached by whoever displays it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_file_details, recyclerView, false);
        // The fragment itself is passed for both of the holder's callback parameters.
        FileItemViewHolder viewHolder = new FileItemViewHolder(getContext(), view, this, this);
        viewHolder.setShowBaseObject(true);
        return viewHolder;
    }
}
