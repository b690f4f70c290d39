package com.belrazo.binder.ui.base;

import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Interface to listen to ActionBar ready
 */
public interface ActionBarListener {

    /**
     * Notify the ActionBarView is ready
     */
    void configure(ActionBarView actionBarView);
}
