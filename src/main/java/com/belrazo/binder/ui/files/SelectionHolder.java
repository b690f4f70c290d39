/*
 * Contract through which selection code reads a row's position and item id, and pushes the
 * activated and selectable state back into the row.
 */
package com.belrazo.binder.ui.files;

/**
 * A list row that MultiSelector keeps in step with the selection.
 */
public interface SelectionHolder {
    int getPosition();

    long getItemId();

    /**
     * Shows whether the row is selected.
     */
    void setActivated(boolean activated);

    /**
     * Shows whether the list is in selection mode.
     */
    void setSelectable(boolean selectable);
}
