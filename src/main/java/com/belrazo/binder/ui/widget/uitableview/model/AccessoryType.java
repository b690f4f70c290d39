/*
 * Two states; TableCellView shows its arrow only for DISCLOSURE.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * What a table cell shows at its right end.
 */
public enum AccessoryType {
    NONE,
    /**
     * An arrow telling that the row opens more.
     */
    DISCLOSURE
}
