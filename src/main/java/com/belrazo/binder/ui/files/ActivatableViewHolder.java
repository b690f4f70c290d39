/*
 * Keeps a list row's selected state in the row view's own activated flag, so the view's styling
 * follows it. The selectable flag is stored locally whenever MultiSelector pushes a new mode.
 */
package com.belrazo.binder.ui.files;

import android.view.View;

public class ActivatableViewHolder extends SelectableViewHolder implements SelectionHolder {

    private boolean selectable = false;

    public ActivatableViewHolder(View itemView, MultiSelector selector) {
        super(itemView, selector);
    }

    /**
     * Reads the flag back from the view, so callers see whatever MultiSelector last set through
     * setActivated.
     */
    public boolean isActivated() {
        return itemView.isActivated();
    }

    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
    }

    @Override
    public void setSelectable(boolean selectable) {
        boolean changed = (selectable != this.selectable);
        this.selectable = selectable;
    }
}
