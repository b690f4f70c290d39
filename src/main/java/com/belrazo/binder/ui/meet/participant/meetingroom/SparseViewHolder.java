package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * A wrapper for a {@link View} inside a {@link RecyclerView}, used by
 * {@link GroupedRecyclerAdapter}. Supports finding children views easily.
 */
public class SparseViewHolder extends RecyclerView.ViewHolder
{

    /**
     * Cache keyed by view id. A missing id is stored as null and searched again on the next call.
     */
    private SparseArray<View> views = new SparseArray<View>();

    /**
     * Constructor
     * 
     * @param itemView
     *            the {@link View} to wrap
     */
    public SparseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Used to get an instance of a child view. Similar to
     * {@link View#findViewById(int)}
     * 
     * @param viewId
     *            the ID of the view to find. Use the generated R class
     * @return the view, if found. Null otherwise
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast. A mismatched T fails with ClassCastException at the caller's assignment.
        return (T) view;
    }

    /**
     * Set the text on a TextView
     * 
     * @param viewId
     *            the ID of the view to find. Use the generated R class
     * @param text
     *            the text to set
     * @return this, so you can chain calls
     */
    public SparseViewHolder setText(int viewId, String text) {
        // Fails if the id is not found or the view is not a TextView.
        TextView tv = findView(viewId);
        tv.setText(text);
        return this;
    }
}
