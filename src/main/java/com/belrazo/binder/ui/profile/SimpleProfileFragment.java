/*
 * A contact profile variant whose action bar shows only the Profile title, with both side controls
 * hidden. Its goBack does nothing, so back, close and navigateBack requests leave the activity
 * open.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.widget.ActionBarView;

public class SimpleProfileFragment extends ContactProfileFragment {

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.hideLeftSwitcher();
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    protected void goBack() {
    }
}
