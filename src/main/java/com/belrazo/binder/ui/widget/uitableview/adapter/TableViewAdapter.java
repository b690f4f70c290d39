/*
 * Abstract data source for a grouped table, read by TableViewDataAdapter. The counts give the
 * table's shape. For each position the table first asks for a model, a TableCellItem or a
 * TableSectionHeader, and then for a view built from that model. A non-null convertView is a
 * recycled view from the list and should be refilled and returned. Header methods receive an
 * IndexPath whose row is -1.
 */
package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.content.Context;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.TableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.TableSectionHeader;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView2;
import com.belrazo.binder.ui.widget.uitableview.view.TableSectionHeaderView;

/**
 * Contents of a grouped table: sections of rows, each section with a header. T is the cell view
 * the table shows for a row; getCellView fills it, reusing the one passed in when not null.
 */
public abstract class TableViewAdapter<T extends TableCellView2> {

    public abstract int getSectionCount();

    /**
     * A section with 0 rows is skipped completely, header included, when the table is flattened
     * into a list.
     */
    public abstract int getRowCount(int section);

    /**
     * Id of the cell at the path, or -1 when there is none
     */
    public abstract int getCellId(IndexPath indexPath);

    public abstract TableCellItem getCellItem(Context context, IndexPath indexPath);

    public abstract T getCellView(Context context, IndexPath indexPath, TableCellItem cellItem,
                                  T convertView);

    public abstract TableSectionHeader getSectionHeader(Context context, IndexPath indexPath);

    public abstract TableSectionHeaderView getSectionHeaderView(Context context, IndexPath indexPath,
            TableSectionHeader sectionHeader, TableSectionHeaderView convertView);
}
