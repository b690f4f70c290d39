/*
 * Phone More tab: reuses the settings page and, after its views are set up, inflates the
 * navigation-bar stub into an action bar titled More with both side controls hidden.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.view.ViewStub;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * This is the more page(the last tab) for phone UI
 */
public class MoreFragment extends SettingsFragment {

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        ViewStub viewStub = (ViewStub) super.findView(R.id.stub_navbar);
        // inflate replaces the stub in its parent, so it works only once per layout.
        ActionBarView actionBarView = (ActionBarView) viewStub.inflate();
        actionBarView.setTitle(R.string._More);
        actionBarView.hideLeftSwitcher();
        actionBarView.hideRightFlipper();
    }
}
