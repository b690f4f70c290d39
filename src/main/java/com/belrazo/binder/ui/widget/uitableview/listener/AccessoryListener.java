package com.belrazo.binder.ui.widget.uitableview.listener;

/**
 * Listener a table cell keeps for its accessory view (TableCellView2.setInternalAccessoryListener).
 */
public interface AccessoryListener {
}
