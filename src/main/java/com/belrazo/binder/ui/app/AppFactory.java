/*
 * Groups the host app's optional services behind one interface, so a screen reaches each service
 * through the factory it is given.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.pager2.AppStoreService;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.push.PushNotificationProvider;

/**
 * Parts a host app plugs in (BinderAppDelegate.getPushFactory()): push registration, the app
 * store, the extra pages and the login helper. Each may be null when the app has none.
 */
public interface AppFactory {

    /**
     * May return null, so check the result before use.
     */
    PushNotificationProvider getPushNotificationProvider();

    AppStoreService getAppStoreService();

    PagerProvider getPagerProvider();

    /**
     * The login helper currently in use, or null
     */
    SearchTabView getSearchTabView();

    /**
     * A new login helper for a login or sign-up screen
     */
    SearchTabView createSearchTabView();
}
