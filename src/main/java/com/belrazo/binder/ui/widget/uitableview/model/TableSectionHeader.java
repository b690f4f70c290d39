/*
 * Holds a single title read by getTitle; it starts null.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * Contents of a section header; without a title the header is a plain gap.
 */
public class TableSectionHeader {
    private String title;

    public String getTitle() {
        return title;
    }
}
