/*
 * Gives access to a SearchView through getMapComponent.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.pager2.SearchView;

public interface HasSettingsProvider {

    SearchView getMapComponent();
}
