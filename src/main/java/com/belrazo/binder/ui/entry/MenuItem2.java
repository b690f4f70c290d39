/*
 * Holds the entry id, label, icon resource and click listener of one menu item; there are no
 * setters, so the values stay as constructed.
 */
package com.belrazo.binder.ui.entry;

import android.view.View;

public final class MenuItem2 {

    private final int entryId;
    private String label;
    private int iconResId;
    private View.OnClickListener listener;

    public MenuItem2(String label, int iconResId, View.OnClickListener listener) {
        // Items built from outside the package all get entry id 22; only code in this package can
        // choose the id.
        this(22, label, iconResId, listener);
    }

    MenuItem2(int entryId, String label, int iconResId, View.OnClickListener
            listener) {
        this.entryId = entryId;
        this.label = label;
        this.iconResId = iconResId;
        this.listener = listener;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

}
