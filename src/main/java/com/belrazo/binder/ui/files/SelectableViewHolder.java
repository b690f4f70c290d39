/*
 * Base for rows that take part in MultiSelector selection. On each rebind it registers itself with
 * its current position so the selector can reach the visible row.
 */
package com.belrazo.binder.ui.files;

import android.support.v7.widget.RebindReportingHolder;
import android.view.View;

public abstract class SelectableViewHolder extends RebindReportingHolder implements SelectionHolder {
    protected final MultiSelector selector;

    public SelectableViewHolder(View itemView, MultiSelector selector) {
        super(itemView);
        this.selector = selector;
    }

    /**
     * Called when the row is rebound. Re-registering maps the new position to this holder and
     * refreshes its selection UI.
     */
    @Override
    protected void onRebind() {
        selector.registerHolder(this, getPosition(), getItemId());
    }

}
