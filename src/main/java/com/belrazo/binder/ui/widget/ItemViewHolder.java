/*
 * Base holder that wires its row's listeners in the constructor, leaving subclasses to implement
 * bind and optionally override onItemClick.
 */
package com.belrazo.binder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrazo.binder.R;

/**
 * RecyclerView holder that binds itself by position. A clickable holder reports taps on its row
 * to onItemClick with the current adapter position. The row is tagged as ContextMenuRecyclerView
 * expects, so a long press on it opens the list's context menu for that position.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        this(itemView, true);
    }

    public ItemViewHolder(View itemView, boolean clickable) {
        super(itemView);
        // Tag key 1 marks the view as a row. Tag key 2, written on each long press, carries its
        // position.
        itemView.setTag(R.id.tag_key_1, "item_view");
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read at press time, not at bind time, so it stays current after
                // rows above it move. It can be NO_POSITION for a row being removed.
                v.setTag(R.id.tag_key_2, getAdapterPosition());
                // not consumed: the row goes on to show its context menu
                return false;
            }
        });
        // Holders built with clickable false get no click listener, so onItemClick is never called
        // for them.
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
