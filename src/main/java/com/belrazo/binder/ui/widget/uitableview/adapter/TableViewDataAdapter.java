/*
 * ListView adapter that walks the TableViewAdapter's sections on every call to map a flat position
 * to an IndexPath. Counts and lookups therefore take time linear in the section count, and always
 * reflect the current data. getView asks the table adapter for the model and view of either a
 * header or a cell, passing a recycled view only when its type fits. Every returned view gets its
 * IndexPath set.
 */
package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView2;
import com.belrazo.binder.ui.widget.uitableview.view.TableSectionHeaderView;

/**
 * Flattens a sectioned TableViewAdapter into list positions: each section that has rows gives
 * its header, then its rows. Empty sections take no position.
 */
public class TableViewDataAdapter<T extends TableCellView2> extends BaseAdapter {

    private final Context context;
    private final TableViewAdapter<T> tableAdapter;

    public TableViewDataAdapter(Context context, TableViewAdapter<T> tableAdapter) {
        this.context = context;
        this.tableAdapter = tableAdapter;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int s = 0; s < tableAdapter.getSectionCount(); s++) {
            int rows = tableAdapter.getRowCount(s);
            if (rows > 0) {
                // Each non-empty section adds one extra position for its header. For example,
                // sections with 3, 0 and 2 rows give 4 + 0 + 3 = 7.
                count += rows + 1;
            }
        }
        return count;
    }

    /**
     * The section and row at a list position, or null past the end.
     */
    public IndexPath getIndexPath(int position) {
        int start = 0;
        for (int s = 0; s < tableAdapter.getSectionCount(); s++) {
            int rows = tableAdapter.getRowCount(s);
            if (rows == 0) {
                continue;
            }
            // Position start is the header (row -1), and start+1 to start+rows are the rows. With
            // 3, 0 and 2 rows: position 0 is section 0's header, 3 is its row 2, 4 is section 2's
            // header and 6 is its row 1.
            if (position <= start + rows) {
                return new IndexPath(s, position - start - 1, rows);
            }
            start += rows + 1;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getIndexPath(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexPath indexPath = getIndexPath(position);
        if (indexPath.isSectionHeader()) {
            // Any other kind of view is dropped, so the header method never receives a cell to
            // reuse.
            TableSectionHeaderView recycled = convertView instanceof TableSectionHeaderView
                    ? (TableSectionHeaderView) convertView : null;
            TableSectionHeaderView header = tableAdapter.getSectionHeaderView(context, indexPath,
                    tableAdapter.getSectionHeader(context, indexPath), recycled);
            header.setIndexPath(indexPath);
            return header;
        }
        T recycled = null;
        // Header views are turned away here even if they also pass the TableCellView2 check.
        if (convertView instanceof TableCellView2 && !(convertView instanceof TableSectionHeaderView)) {
            recycled = (T) convertView;
        }
        T cell = tableAdapter.getCellView(context, indexPath,
                tableAdapter.getCellItem(context, indexPath), recycled);
        cell.setIndexPath(indexPath);
        // This runs after setIndexPath, so anything it reads from the index path is current for
        // this position.
        cell.refreshBackground();
        return cell;
    }
}
