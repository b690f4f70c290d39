/*
 * ListFragment base for list screens; it adds rootView for the subclass's inflated layout and a
 * helper that shows alert dialogs as child fragments.
 */
package com.belrazo.binder.ui.base;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.belrazo.binder.ui.common.AlertDialogFragment;

/**
 * Base of the list screens. Subclasses inflate a layout holding android.R.id.list into rootView.
 */
public class BaseListFragment extends ListFragment implements AlertDialogFragment.DialogCallback {

    protected View rootView;

    /**
     * Shows the dialog as a child of this fragment, so it reports back here. Nothing is shown
     * once the fragment has left its activity.
     */
    protected void showDialog(AlertDialogFragment dialog, String tag) {
        // isAdded avoids the child manager of a fragment that has left its activity;
        // commitAllowingStateLoss lets the add go through after state is saved.
        if (dialog != null && isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
