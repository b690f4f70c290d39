package com.belrazo.binder.ui.map;

import com.belrazo.binder.ui.app.HasSettingsProvider;
import com.belrazo.binder.ui.location.map.LocationPickerPresenter;
import com.belrazo.binder.ui.pager2.SearchView;

public class MapComponentProvider implements HasSettingsProvider {
    private SearchView component;

    @Override
    public SearchView getMapComponent() {
        // Created lazily, once per provider. The lock is on LocationPickerPresenter.class, which all
        // instances share, and the second check stops concurrent callers from creating two.
        if (component == null) {

            synchronized (LocationPickerPresenter.class) {
                if (component == null) {
                    component = new LocationPickerPresenter();
                }
            }
        }

        return component;
    }
}
