/*
 * Shows BinderDateItem rows in a RecyclerView using two view types: 100 for an item whose
 * getUserBinder is non-null, and 101 for a null item or one without a user binder. getItemViewType
 * picks the type, onCreateViewHolder inflates a meet row or an empty row for it, and
 * onBindViewHolder fills only meet rows. The list is held by reference and may be null, which
 * counts as zero rows.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.vo.BinderDateItem;

import java.util.List;

public class CalendarMeetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<BinderDateItem> items;
    private View.OnClickListener clickListener;

    public CalendarMeetAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;
        // Every view type other than 100 gets the empty layout, so 101 needs no case of its own.
        switch (viewType) {
            case 100:
                itemView = LayoutInflater.from(context).inflate(R.layout.mx_meet_list_item, parent, false);
                viewHolder = new MeetViewHolder(context, itemView, clickListener);
                break;

            default:
                itemView = LayoutInflater.from(context).inflate(R.layout.mx_meet_list_item_empty, parent, false);
                viewHolder = new EmptyViewHolder(itemView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);

        // Rows of type 101 are not bound and show their layout as inflated.
        if (viewType == 100) {
            MeetViewHolder vh = (MeetViewHolder) viewHolder;
            BinderDateItem e = items.get(position);
            vh.bind(e);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        int type = (getItem(position) != null && getItem(position).getUserBinder() != null) ?
                100 : 101;

        return type;
    }

    /**
     * True when no row has type 100. This includes zero rows and a list made only of null or
     * binder-less items.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;

        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot and not the item in it.
        return position;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns null when no list is set. With a list, an out-of-range position throws from
     * List.get.
     */
    public BinderDateItem getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /**
     * Only replaces the reference and makes no notify call, so the RecyclerView redraws only after
     * one of the adapter's notify methods is called.
     */
    public void setItems(List<BinderDateItem> items) {
        this.items = items;
    }
}
