/*
 * Lazily creates one LocationPickerPresenter and returns that same instance on every later call.
 */
package com.belrazo.binder.ui.location.map;

import com.belrazo.binder.ui.app.HasSettingsProvider;
import com.belrazo.binder.ui.pager2.SearchView;

public class MapHelperProvider implements HasSettingsProvider {

    private SearchView helper;

    @Override
    public SearchView getMapComponent() {
        if (helper == null) {
            synchronized (LocationPickerPresenter.class) {
                // The second null check inside the lock keeps two racing first callers from
                // creating two instances.
                if (helper == null) {
                    helper = new LocationPickerPresenter();
                }
            }
        }
        return helper;
    }
}
