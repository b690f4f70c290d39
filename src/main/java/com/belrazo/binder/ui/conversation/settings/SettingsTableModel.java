/*
 * Table adapter for the binder settings screen: keeps a list of sections, each a list of
 * TableCellItem rows, and answers the TableViewAdapter queries for counts, items, ids and views
 * from that list. The constructor calls the onSetup hook and then builds an info section and an
 * initially empty approval section. Setters change cell items or row lists in place, and
 * getCellView reads them on the next render, adding special handling for cell ids 1, 2 and 13.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.widget.uitableview.adapter.TableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.TableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.TableSectionHeader;
import com.belrazo.binder.ui.widget.uitableview.view.TableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.TableSectionHeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the binder setting table.
 */
public class SettingsTableModel extends TableViewAdapter<TableCellView> {
    /**
     * Queried once while building the info section and again in getCellView for cells with id 1.
     */
    protected SettingsDataProvider dataProvider;
    /**
     * Built with the info rows at index 0 and the approval rows at index 1, in constructor order.
     */
    protected List<List<TableCellItem>> sections = new ArrayList<>();
    protected List<TableCellItem> infoRows;
    protected List<TableCellItem> approvalRows;

    private TableCellItem notificationsCell;
    private TableCellItem categoryCell;
    private TableCellItem emailCell;
    private TableCellItem approveCell;

    /**
     * onSetup runs before any section is built; as it is called from the constructor, a subclass
     * override runs before that subclass's own field initializers.
     */
    public SettingsTableModel(SettingsDataProvider dataProvider2) {
        this.dataProvider = dataProvider2;
        onSetup();

        buildInfoSection();
        buildApprovalSection();
    }

    public void setWritable(boolean flag) {
    }

    /**
     * Hook called once from the constructor before any section exists; empty here.
     */
    protected void onSetup() {
    }

    private void buildInfoSection() {
        infoRows = new ArrayList<>();
        notificationsCell = new TableCellItem();
        notificationsCell.setId(12);
        notificationsCell.setTitleRes(R.string.Notifications);
        infoRows.add(notificationsCell);

        // The Category row is added only for a user who is not the binder owner and only when the
        // show_binder_category flag is on; otherwise categoryCell stays null and setCategoryName
        // does nothing. A non-owner with the flag on gets ids 12, 2, 11; an owner gets 12, 11.
        if (!dataProvider.isUserBinderOwner() && FeatureFlags.getInstance().isEnabled(R.bool.show_binder_category)) {
            categoryCell = new TableCellItem();
            categoryCell.setId(2);
            categoryCell.setTitleRes(R.string.Category);
            infoRows.add(categoryCell);
        }

        emailCell = new TableCellItem();
        emailCell.setId(11);
        emailCell.setTitleRes(R.string.Binder_Email_Address);
        infoRows.add(emailCell);
        sections.add(infoRows);
    }

    /**
     * Starts empty and is filled only by setApproveVisible, but it is still counted as a section.
     */
    private void buildApprovalSection() {
        approvalRows = new ArrayList<>();
        sections.add(approvalRows);
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getRowCount(int sectionIndex) {
        List<TableCellItem> rows = sections.get(sectionIndex);
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    /**
     * Returns null for a null path, a section header or an empty section. A row or section index
     * out of range throws IndexOutOfBoundsException from List.get.
     */
    private TableCellItem findCellItem(IndexPath indexPath) {
        TableCellItem row = null;
        if (indexPath != null && !indexPath.isSectionHeader()) {
            int sectionIndex = indexPath.getSection();
            int rowIndex = indexPath.getRow();
            List<TableCellItem> rows = sections.get(sectionIndex);
            if (rows != null && !rows.isEmpty()) {
                row = rows.get(rowIndex);
            }
        }
        return row;
    }

    /**
     * Same lookup as findCellItem, returning the row's id, or -1 for a header or an empty section.
     */
    @Override
    public int getCellId(IndexPath indexPath) {
        int id = -1;
        if (indexPath != null && !indexPath.isSectionHeader()) {
            int sectionIndex = indexPath.getSection();
            int rowIndex = indexPath.getRow();
            List<TableCellItem> rows = sections.get(sectionIndex);
            if (rows != null && !rows.isEmpty()) {
                id = rows.get(rowIndex).getId();
            }
        }
        return id;
    }

    /**
     * Returns a new header with no title set for every section.
     */
    @Override
    public TableSectionHeader getSectionHeader(Context context, IndexPath indexPath) {
        TableSectionHeader tableSectionHeaderItem = new TableSectionHeader();
        if (indexPath.getSection() == 0) {
        }
        return tableSectionHeaderItem;
    }

    @Override
    public TableCellItem getCellItem(Context context, IndexPath indexPath) {
        return findCellItem(indexPath);
    }

    /**
     * Reuses convertView when given and creates a header view otherwise, then applies the title
     * and the small settings text style.
     */
    @Override
    public TableSectionHeaderView getSectionHeaderView(Context context,
                                                       IndexPath indexPath, TableSectionHeader tableSectionHeaderItem,
                                                       TableSectionHeaderView tableSectionHeaderView) {
        TableSectionHeaderView headerView = tableSectionHeaderView;
        if (tableSectionHeaderView == null) {
            headerView = new TableSectionHeaderView(context, indexPath);
        }
        headerView.setTitle(tableSectionHeaderItem.getTitle());
        headerView.getTitleView().setTextColor(BinderAppDelegate.getColor(R.color.mxCommon4));
        headerView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, BinderAppDelegate.getDimensionPixelSize(R.dimen.settings_text_size_small));
        return headerView;
    }

    /**
     * Common content is applied only when the item reports hasChanged; a non-zero title resource
     * wins over the plain title text. After that, the cell id picks extra handling, and the
     * accessory and text styling are applied to every cell.
     */
    @Override
    public TableCellView getCellView(Context context, IndexPath indexPath, TableCellItem cellItem,
                                     TableCellView convertView) {
        int cellId = getCellId(indexPath);
        TableCellView cellView = convertView;
        if (convertView == null) {
            cellView = new TableCellView(context, indexPath);
        }
        int defCellId = cellItem.getTitleRes();

        if(cellItem.hasChanged()) {
            if (defCellId != 0) {
                cellView.setTitle(defCellId);
            } else {
                cellView.setTitle(cellItem.getTitle());
            }
            cellView.setSubtitle2(cellItem.getSubtitle2());
            if (TextUtils.isEmpty(cellItem.getRightImageUrl())) {
                cellView.setRightImage(0);
            } else {
                cellView.getRightImageView().setVisibility(View.VISIBLE);
                ImageLoader.loadHomeThumb(cellView.getRightImageView(), cellItem.getRightImageUrl(), false);
            }
        }
        switch (cellId) {
            // For id 1 the subtitle fills the subtitle2 slot. Without a right image URL a
            // placeholder drawable is chosen by canRemoveMembers; otherwise the item's image URL
            // is loaded into the left image view.
            case 1:
                cellView.setSubtitle2(cellItem.getSubtitle());
                if (TextUtils.isEmpty(cellItem.getRightImageUrl())) {
                    cellView.setImage(dataProvider.canRemoveMembers() ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image);
                } else {
                    cellView.getRightImageView().setVisibility(View.VISIBLE);
                    ImageLoader.loadHomeThumb(cellView.getImageView(), cellItem.getImageUrl(), dataProvider.canRemoveMembers());
                }
                break;
            // Reads categoryCell directly; it is the item that carries id 2, so setCategoryName
            // changes show here.
            case 2:
                cellView.setSubtitle(categoryCell.getSubtitle());
                break;

            case 13:
                // The switch mirrors approveCell, so setApproveSwitch takes effect on the next
                // render.
                if(approveCell != null) {
                    cellView.setSwitchOn(approveCell.isSwitchOn());
                    cellView.setEnabled(approveCell.isEnabled());
                }
                break;

            default:
                break;
        }
        cellView.setAccessory(cellItem.getAccessory());

        cellView.getTitleView().setTextColor(BinderAppDelegate.getColor(R.color.mxCommon9));

        cellView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, BinderAppDelegate.getDimensionPixelSize(R.dimen.settings_text_size_medium));
        cellView.getSubtitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, BinderAppDelegate.getDimensionPixelSize(R.dimen.settings_text_size_medium));
        return cellView;
    }

    /**
     * Does nothing when the Category row was not created; the new subtitle shows the next time
     * getCellView renders id 2.
     */
    public void setCategoryName(String categoryName) {
        if (categoryCell != null) {
            categoryCell.setSubtitle(categoryName);
        }
    }

    /**
     * Only updates the item state; it does nothing until setApproveVisible(true) has created the
     * cell.
     */
    public void setApproveSwitch(boolean enabled, boolean on) {
        if(approveCell != null) {
            approveCell.setEnabled(enabled);
            approveCell.setSwitchOn(on);
        }
    }


    /**
     * The approve cell is created once and reused, so hiding and showing again keeps its switch
     * state. The contains check keeps a repeated show from adding a duplicate row, and removing
     * when the cell was never created leaves the list unchanged.
     */
    public void setApproveVisible(boolean visible) {
        if(approvalRows != null) {
            if (visible) {
                if(dataProvider != null && approveCell == null) {
                    approveCell = new TableCellItem();
                    approveCell.setAccessory(AccessoryType.NONE);
                    approveCell.setId(13);
                    approveCell.setTitleRes(R.string.Approve_New_Members);
                }

                if(!approvalRows.contains(approveCell) && approveCell != null) {
                    approvalRows.add(approveCell);
                }
            } else {
                approvalRows.remove(approveCell);
            }
        }
    }

    /**
     * Only removes the email row; passing true does not add it back once it has been removed.
     */
    public void setEmailVisible(boolean visible) {
        if (!visible) {
            if(infoRows != null) {
                infoRows.remove(emailCell);
            }
        }
    }

}
