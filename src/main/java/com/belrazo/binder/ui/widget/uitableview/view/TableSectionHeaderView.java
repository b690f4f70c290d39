/*
 * Section header cell for the table widget that shows its title in one text line, using the
 * platform's one-line list item layout.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/**
 * Header above a table section: its title, or an empty gap without one.
 */
public class TableSectionHeaderView extends TableCellView2 {

    private TextView titleView;

    public TableSectionHeaderView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected int getLayoutId() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    protected void initViews() {
        // titleView stays null until initViews has run, so getTitleView and setTitle need the
        // views set up first.
        titleView = (TextView) findViewById(android.R.id.text1);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
