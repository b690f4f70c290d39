/*
 * Tracks which adapter positions are selected and pushes that state into registered
 * SelectionHolder rows. Rows register as they are rebound, and clicks toggle entries only while
 * selection mode is on. Every change refreshes the matching holder at once through updateHolder,
 * which sets both the selectable mode and the activated flag. An optional single-selection mode
 * clears every other position whenever one is selected.
 */
package com.belrazo.binder.ui.files;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class MultiSelector {

    /**
     * Keyed by adapter position only. Deselected entries stay in the array with a false value
     * rather than being removed.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * Maps positions to the holders currently bound to them, so a change at one position can reach
     * the visible row.
     */
    private HolderRegistry holders = new HolderRegistry();
    private boolean selectable;
    /**
     * Only stored and returned here, for callers to read.
     */
    private boolean uploadingSelectable;
    private boolean singleSelection = false;

    public boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        updateAllHolders();
    }

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    public boolean getSingleSelection() {
        return singleSelection;
    }

    private void updateAllHolders() {
        for (SelectionHolder holder : holders.getHolders()) {
            updateHolder(holder);
        }
    }

    /**
     * A position with no map entry reads as false, so a freshly bound row starts inactive.
     */
    private void updateHolder(SelectionHolder holder) {
        if (holder != null) {
            holder.setSelectable(selectable);
            boolean activated = selectedPositions.get(holder.getPosition());
            holder.setActivated(activated);
        }
    }

    /**
     * The item id is ignored. Selection follows position, so it does not follow an item that moves
     * to another position.
     */
    public boolean isSelected(int position, long itemId) {
        return selectedPositions.get(position);
    }

    public void setSelected(int position, long itemId, boolean isSelected) {
        selectedPositions.put(position, isSelected);
        // update holder ui
        SelectionHolder holder = holders.getHolder(position);
        updateHolder(holder);

        // Only a selection triggers the sweep. For example, with 2 selected, selecting 5 stores 2
        // as false and refreshes 2's holder, leaving {2:false, 5:true}.
        if (singleSelection && isSelected) {
            // unselect other holder
            for (int i = 0; i < selectedPositions.size(); i++) {
                int specifiedPositions = selectedPositions.keyAt(i);
                if (specifiedPositions != position && selectedPositions.get(specifiedPositions)) {
                    selectedPositions.put(specifiedPositions, false);
                    // update holder ui
                    final SelectionHolder selectedHolder = holders.getHolder(specifiedPositions);
                    updateHolder(selectedHolder);
                }
            }
        }
    }

    /**
     * setSelectable(false) refreshes all holders before the map is emptied, so they are refreshed
     * with their old selection flags.
     */
    public void clearSelections() {
        setSelectable(false);
        selectedPositions.clear();
    }

    /**
     * Entries with a false value are skipped. In the example above, {2:false, 5:true} yields [5].
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositionsList = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            final boolean selected = selectedPositions.valueAt(i);
            if (selected) {
                final int position = selectedPositions.keyAt(i);
                selectedPositionsList.add(position);
            }
        }
        return selectedPositionsList;
    }

    /**
     * Binds the holder to its position, then syncs its UI straight away so a recycled row doesn't
     * show a previous row's state. itemId is not used.
     */
    public void registerHolder(SelectionHolder holder, int position, long itemId) {
        holders.bindHolder(holder, position);
        updateHolder(holder);
    }

    /**
     * Despite the name, this toggles the row. It returns whether selection mode consumed the
     * click, not whether the row is now selected.
     */
    public boolean isHolderSelected(SelectionHolder holder) {
        return toggleSelection(holder.getPosition(), holder.getItemId());
    }

    /**
     * Outside selection mode nothing changes and false is returned, which lets the caller treat
     * the tap as a normal click.
     */
    private boolean toggleSelection(int position, long itemId) {
        boolean handle = selectable;
        if (selectable) {
            boolean selected = isSelected(position, itemId);
            setSelected(position, itemId, !selected);
        }
        return handle;
    }

    public boolean getUploadingSelectable() {
        return uploadingSelectable;
    }

    public void setUploadingSelectable(boolean uploadingSelectable) {
        this.uploadingSelectable = uploadingSelectable;
    }
}
