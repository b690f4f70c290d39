/*
 * Shows add-file options as RecyclerView cells: the fragment hands in a MenuItem2 array through
 * setEntries and then notifies, getItemViewType picks one of two cell layouts per item, and
 * onBindViewHolder copies the item's icon, label and click listener into the holder.
 */
package com.belrazo.binder.ui.entry;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.config.FeatureFlags;

class AddFileAdapter extends RecyclerView.Adapter<AddFileViewHolder> {

    private final Context context;

    /**
     * Starts as an empty array so getItemCount returns 0 before the first setEntries.
     */
    private MenuItem2[] entries = new MenuItem2[0];

    public AddFileAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Only swaps the array; the caller must then call notifyDataSetChanged, as
     * AddFileFragment.showEntries does.
     */
    public void setEntries(MenuItem2[] entries) {
        this.entries = entries;
    }

    @Override
    public AddFileViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View rootView;
        // Type 0 is returned by getItemViewType when color filtering applies, so it gets the
        // filtered cell layout; type 1 gets the plain one.
        if (viewType == 0) {
            rootView = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell,
                    parent, false);
        } else {
            rootView = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter,
                    parent, false);
        }

        return new AddFileViewHolder(rootView);
    }

    @Override
    public int getItemViewType(final int position) {
        MenuItem2 item = entries[position];
        // Type 0 needs both the feature flag and a non-cloud entry id; a cloud entry gets type 1
        // even with the flag on.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_color_filter_for_import_entry)
                && !EntryUtils.isCloudEntry(item.getEntryId())/* cloud entry doesn't need color filter*/) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(AddFileViewHolder holder, final int position) {
        MenuItem2 item = entries[position];

        holder.iconView.setImageResource(item.getIconResId());
        holder.textView.setText(item.getLabel());
        holder.itemView.setOnClickListener(item.getListener());
    }

    @Override
    public int getItemCount() {
        return entries.length;
    }
}
