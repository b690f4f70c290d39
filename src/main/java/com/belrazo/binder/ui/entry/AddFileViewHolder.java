/*
 * Holds the label and icon views of one add-file cell, looked up once when the cell is created so
 * that binding needs no further view searches.
 */
package com.belrazo.binder.ui.entry;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;

public class AddFileViewHolder extends RecyclerView.ViewHolder {

    final TextView textView;
    final ImageView iconView;

    public AddFileViewHolder(View rootView) {
        super(rootView);

        textView = (TextView) rootView.findViewById(R.id.item_text);
        iconView = (ImageView) rootView.findViewById(R.id.item_icon);
    }

}
