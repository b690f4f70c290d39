/*
 * Lets a primary EntryBrowserFragment that can navigate up step back a level before any back stack
 * entry is popped or the activity finishes.
 */
package com.belrazo.binder.ui.common;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.KeyboardUtils;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {
        Fragment f = getPrimaryFragment();
        if (f instanceof EntryBrowserFragment && ((EntryBrowserFragment) f).canNavigateUp()) {
            ((EntryBrowserFragment) f).goBack();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            popBackStack();
        } else {
            // Tablet layouts finish with no exit animation.
            finish();
            if (KeyboardUtils.isTabletLayout(this)) {
                super.overridePendingTransition(0, 0);
            }
        }
    }

}
