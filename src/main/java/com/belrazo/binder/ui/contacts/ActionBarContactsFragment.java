/*
 * Runs the business directory list inside a screen with an action bar. On creation it marks the
 * presenter as loading, closing the view closes the hosting activity, and each title update
 * switches the action bar's left control between a Cancel label at the root view and a Back button
 * below it.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 *
 * simple fragment which wrapper the business directory fragment in android action bar.
 *
 *
 */
public class ActionBarContactsFragment extends BusinessDirectoryFragment {
    private final static String TAG = ActionBarContactsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.setLoading(true);
    }

    public void setActionBar(ActionBarView actionbar) {
        this.actionBar = actionbar;
    }

    @Override
    public void closeView() {
        ActivityUtils.closeActivity(getActivity());
    }

    @Override
    protected void updateTitle(String title, boolean isRootView) {
        super.updateTitle(title, isRootView);
        // When actionBar is null, only the parent's title update runs and the left control is left
        // alone.
        if (actionBar != null) {
            if (isRootView) {
                actionBar.setLeftText(R.string.Cancel);
            } else {
                actionBar.setBackButton(R.string.Back);
            }
        }
    }
}
