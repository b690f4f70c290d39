/*
 * Lays out one child view per adapter item in a vertical LinearLayout, with no scrolling or view
 * recycling. setAdapter wraps a TableViewAdapter in a TableViewDataAdapter, registers the shared
 * observer on it and builds every child; later notifications come back through that observer to
 * refreshCells. notifyDataChanged leads to rebinding the existing children in place, while
 * notifyDataInvalidated raises a flag so the next refresh discards and recreates them all. Clicks
 * are turned from child position into an IndexPath through the same wrapper.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.widget.uitableview.adapter.TableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.adapter.TableViewDataAdapter;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView2;

public class ListViewLayout extends LinearLayout {

    /**
     * Set only by notifyDataInvalidated and cleared after the rebuild it causes; while it is
     * false, refreshCells never changes the child count.
     */
    private boolean rebuildPending;
    private TableViewDataAdapter cellAdapter;
    private OnCellClickListener cellClickListener;
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshCells();
        }

        @Override
        public void onInvalidated() {
            refreshCells();
        }
    };

    public ListViewLayout(Context context) {
        super(context);
        initVertical();
    }

    public ListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVertical();
    }

    public void refreshCells() {
        if (this.cellAdapter == null) {
            super.removeAllViews();
            return;
        }

        if (rebuildPending) {
            rebuildChildren();
            rebuildPending = false;
        } else {

            // This path reuses the current children, so items added to or removed from the adapter
            // show up only after an invalidation rebuild; each child is rebound at its own index,
            // and children that are not TableCellView2 are skipped.
            int cellCount = super.getChildCount();
            // rebind the existing cells in place
            for (int i = 0; i < cellCount; i++) {
                View view = super.getChildAt(i);
                if (view instanceof TableCellView2) {
                    cellAdapter.getView(i, view, this);
                }
            }
        }
    }

    private void rebuildChildren() {
        removeAllViews();

        int cellCount = cellAdapter.getCount();
        for (int i = 0; i < cellCount; i++) {
            // A null convert view makes the adapter create a fresh view; each one gets a click
            // handler fixed to its index i.
            View view = cellAdapter.getView(i, null, this);
            view.setOnClickListener(new CellClickHandler(i));
            super.addView(view);
        }
    }

    private void initVertical() {
        super.setOrientation(LinearLayout.VERTICAL);
    }


    public <T extends TableCellView2> void setAdapter(TableViewAdapter<T> tableViewAdapter) {
        // The observer is detached from the previous wrapper first, otherwise that wrapper's
        // notifications would still refresh this layout.
        if (cellAdapter != null) {
            cellAdapter.unregisterDataSetObserver(dataObserver);
        }
        cellAdapter = new TableViewDataAdapter<>(getContext(), tableViewAdapter);
        cellAdapter.registerDataSetObserver(dataObserver);

        rebuildChildren();
    }

    public void setOnCellClickListener(OnCellClickListener tableCellListener) {
        this.cellClickListener = tableCellListener;
    }

    public void notifyDataChanged() {
        if (cellAdapter != null) {
            cellAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataInvalidated() {
        if (cellAdapter != null) {
            // The flag is set before notifying because the observer's onInvalidated calls
            // refreshCells, which reads it to choose a full rebuild over a rebind.
            rebuildPending = true;
            cellAdapter.notifyDataSetInvalidated();
        }
    }

    private class CellClickHandler implements View.OnClickListener {
        int position;

        public CellClickHandler(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Listener and adapter are read at click time, so a listener set after setAdapter
            // still receives clicks.
            if (cellClickListener != null && cellAdapter != null) {
                IndexPath indexPath = cellAdapter.getIndexPath(position);
                cellClickListener.onCellClick(view, indexPath);
            }
        }
    }
}
