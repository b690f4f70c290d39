/*
 * Supplies the global search screen as a new fragment and keeps the instance registered in
 * ActionListenerManager under "GlobalSearchController" from construction until cleanup.
 */
package com.belrazo.sdk.chat.impl;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment2;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

public class GlobalSearchControllerImpl extends BaseSearchControllerImpl implements GlobalSearchController {
    private static final String TAG = GlobalSearchControllerImpl.class.getSimpleName();

    public GlobalSearchControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "GlobalSearchController", this);
    }

    @Override
    public Fragment createSearchFragment() {
        Log.i(TAG, "createGlobalSearchFragment() called");

        GlobalSearchFragment2 globalSearchFragment2 = GlobalSearchFragment2.newInstance();

        Log.i(TAG, "createGlobalSearchFragment() returned: " + globalSearchFragment2);
        return globalSearchFragment2;
    }

    @Override
    public void cleanup() {
        // The base cleanup runs first, then the registration made in the constructor is removed
        // under the same key.
        super.cleanup();
        ActionListenerManager.getInstance().removeObject(null, "GlobalSearchController");
    }
}
