/*
 * Creates one MapLocationPicker per provider the first time it is asked for, then returns that
 * same instance. Creation is checked a second time inside a lock on the MapLocationPicker class.
 */
package com.belrazo.binder.ui.map2;

import com.belrazo.binder.ui.app.HasSettingsProvider;
import com.belrazo.binder.ui.pager2.SearchView;

public class MapViewProvider implements HasSettingsProvider {

    private SearchView instance;

    @Override
    public SearchView getMapComponent() {
        if (instance == null) {
            synchronized (MapLocationPicker.class) {
                if (instance == null) {
                    instance = new MapLocationPicker();
                }
            }
        }
        return instance;
    }
}
