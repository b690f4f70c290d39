package com.belrazo.binder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView holder that binds itself by position. A clickable holder reports taps on its row
 * to onItemClick with the current adapter position.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        this(itemView, true);
    }

    public ItemViewHolder(View itemView, boolean clickable) {
        super(itemView);
        if (clickable) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A row being removed has no position any more.
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * Shows the item at the position
     */
    public abstract void bind(int position);

    /**
     * The row at the position was tapped
     */
    public void onItemClick(View view, int position) {
    }
}
