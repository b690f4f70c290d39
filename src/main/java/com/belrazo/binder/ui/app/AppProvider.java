/*
 * A one-method interface through which the app hands over its TabFragmentProvider.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.pager2.TabFragmentProvider;

/**
 * Supplies the home screen's tabs.
 */
public interface AppProvider {
    TabFragmentProvider getAppController();
}
