package com.belrazo.binder.ui.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Recycler view holder for generic binder object that responds user click events.
 */

public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {

    /**
     * Initialize viewHolder with item view and set click listener.
     */
    public ClickableViewHolder(View itemView) {
        super(itemView);
        // The listener is attached once per holder, so recycled views keep the same handler.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so it reflects moves. It can be RecyclerView.NO_POSITION
                // (-1) while the item is being removed, and implementations must tolerate that.
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    /**
     * Displays the data at the specified position.
     *
     * @param item     data item from adapter
     * @param position item position in adapter
     * @param count    items count in adapter
     */
    public abstract void bindItem(Object item, int position, int count);

    /**
     * Called when click action occurs.
     *
     * @param view     clicked view
     * @param position item position in adapter
     */
    public abstract void onItemClick(View view, int position);
}
