/*
 * Table model for binder settings, built on SettingsTableModel. getCellView takes each cell from
 * the base class, then wires behaviour by cell id. Cells 3 and 4 get checkbox listeners and a
 * check drawable, cell 10 gets a checkbox and its checked state, cell 8 gets a red title and cell
 * 13 gets a switch click listener. Each wired control stores its IndexPath as a view tag, and
 * onCheckedChanged and onClick use that tag to map an event back to a cell id. setWritable
 * switches the two stored items between editable with a disclosure arrow and plain.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.TableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.TableSectionHeader;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView;

public class BinderSettingsTableAdapter extends SettingsTableModel
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TableCellItem firstItem;
    private TableCellItem secondItem;

    public BinderSettingsTableAdapter(SettingsDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public void onSetup() {
    }

    @Override
    public void setWritable(boolean writable) {
        // Each stored item, when present, becomes editable with a DISCLOSURE accessory when
        // writable. Otherwise it is not editable and has no accessory.
        if (firstItem != null) {
            firstItem.setEditable(writable);
            firstItem
                    .setAccessory(writable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
        if (secondItem != null) {
            secondItem.setEditable(writable);
            secondItem
                    .setAccessory(writable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
    }

    @Override
    public TableSectionHeader getSectionHeader(Context context, IndexPath indexPath) {
        // Every section gets a new default header, whatever the index path.
        TableSectionHeader sectionHeader = new TableSectionHeader();
        return sectionHeader;
    }

    @Override
    public TableCellView getCellView(Context context, IndexPath indexPath, TableCellItem item, TableCellView recycledCell) {
        TableCellView pCell = super.getCellView(context, indexPath, item, recycledCell);
        // Copies the item's enabled state for every cell id, including the ones the switch below
        // leaves alone.
        pCell.setEnabled(item.isEnabled());

        int cellId = super.getCellId(indexPath);
        switch (cellId) {
        // The checkbox appears with the check drawable only when the item is checked and is hidden
        // otherwise. Its tag lets onCheckedChanged find the cell again.
        case 3: {
            pCell.getCheckBox().setTag(indexPath);
            pCell.getCheckBox().setOnCheckedChangeListener(this);
            if (item.isChecked()) {
                pCell.getCheckBox().setVisibility(View.VISIBLE);
                pCell.getCheckBox().setButtonDrawable(R.drawable.check);
            } else {
                pCell.getCheckBox().setVisibility(View.GONE);
            }
            break;
        }
        case 4:
            pCell.getCheckBox().setTag(indexPath);
            pCell.getCheckBox().setOnCheckedChangeListener(this);
            if (item.isChecked()) {
                pCell.getCheckBox().setVisibility(View.VISIBLE);
                pCell.getCheckBox().setButtonDrawable(R.drawable.check);
            } else {
                pCell.getCheckBox().setVisibility(View.GONE);
            }
            break;
        case 10:
            pCell.getCheckBox().setTag(indexPath);
            pCell.getCheckBox().setOnCheckedChangeListener(this);
            // Unlike cells 3 and 4, cell 10 keeps its checkbox and sets the checked state directly
            // on the cell.
            pCell.setChecked(item.isChecked());
            break;

        case 8:
            pCell.getTitleView().setTextColor(Color.RED);
            break;
        case 13:
            pCell.getSwitchView().setTag(indexPath);
            pCell.getSwitchView().setOnClickListener(this);
            break;
        default:
            break;
        }
        return pCell;
    }

    public void onToggle(boolean isChecked) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        IndexPath indexPath = (IndexPath) buttonView.getTag();
        // Only check changes from cell 3 reach onToggle. Events from cells 4 and 10 stop here.
        if (getCellId(indexPath) == 3) {
            onToggle(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The tag must be an IndexPath. Only the switch of cell 13 is given this listener in
        // getCellView.
        IndexPath indexPath = (IndexPath) tag;

        int cellId = getCellId(indexPath);
        if (cellId == 13) {
            if (dataProvider != null) {
                // Passes the switch's new checked state after the click. The view must be a
                // SwitchCompat, and nothing is passed on when there is no data provider.
                dataProvider.setOwnerDelegateEnabled(((SwitchCompat) v).isChecked());
            }
        }
    }

}
