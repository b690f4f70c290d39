/*
 * Immutable value holding a section, a row and the section's row count, so a cell can tell its
 * place in the group by itself.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * Position in a grouped table: a section and a row in it, or the section's header (row -1).
 */
public class IndexPath {
    private final int section;
    private final int row;
    private final int rowCount;

    /**
     * @param row      the row, or -1 for the section header
     * @param rowCount the number of rows in the section
     */
    public IndexPath(int section, int row, int rowCount) {
        this.section = section;
        this.row = row;
        this.rowCount = rowCount;
    }

    public int getSection() {
        return section;
    }

    public int getRow() {
        return row;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isSectionHeader() {
        return row < 0;
    }

    public boolean isFirstRow() {
        return row == 0;
    }

    public boolean isLastRow() {
        // A header is never the last row, even in a section whose rowCount is 0, where -1 == 0 - 1
        // would otherwise hold.
        return row >= 0 && row == rowCount - 1;
    }
}
