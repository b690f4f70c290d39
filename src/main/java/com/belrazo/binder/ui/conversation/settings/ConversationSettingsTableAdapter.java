/*
 * Cells are built by the shared binder settings adapter, then one row is restyled. The cell id
 * from super.getCellId is the same id that ConversationSettingsFragment routes to deleteBinder.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.graphics.Color;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.TableCellItem;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView;

public class ConversationSettingsTableAdapter extends BinderSettingsTableAdapter {

    public ConversationSettingsTableAdapter(SettingsDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public TableCellView getCellView(Context context, IndexPath indexPath, TableCellItem item, TableCellView cell) {
        // The superclass builds or reuses the cell first, and the colour override is applied to
        // its result.
        TableCellView cellView = super.getCellView(context, indexPath, item, cell);
        int id = super.getCellId(indexPath);
        switch (id) {
            case 9: {
                // row 9 is shown with a red title
                cellView.getTitleView().setTextColor(Color.RED);
                break;
            }
        }
        return cellView;
    }
}
