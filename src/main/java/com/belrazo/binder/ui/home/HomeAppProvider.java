/*
 * Lazily creates a single HomeTabController under a lock on that class and returns that same
 * instance on every later call.
 */
package com.belrazo.binder.ui.home;

import com.belrazo.binder.ui.app.AppProvider;
import com.belrazo.binder.ui.pager2.TabFragmentProvider;

public class HomeAppProvider implements AppProvider {

	private TabFragmentProvider appController;
	@Override
	public TabFragmentProvider getAppController() {
		if (appController == null) {
			synchronized (HomeTabController.class) {
				if (appController == null)
					appController = new HomeTabController();
			}
		}
		return appController;
	}

}
