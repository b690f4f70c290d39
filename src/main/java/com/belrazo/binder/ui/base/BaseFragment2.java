/*
 * Fragment base with shared screen helpers: a progress HUD, toasts, error messages and child
 * dialogs. It creates no views itself; subclasses inflate their layout and assign rootView, which
 * onDestroyView then uses to close the soft keyboard.
 */
package com.belrazo.binder.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

/**
 * Base of the screen fragments. Subclasses keep their inflated view in rootView.
 */
public class BaseFragment2 extends Fragment implements AlertDialogFragment.DialogCallback {

    protected View rootView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard opened for this screen does not stay over the next one.
        if (rootView != null) {
            // rootView is never set in this class, so a subclass that leaves it null gets no
            // keyboard hiding.
            KeyboardUtils.hideKeyboard(rootView);
        }
    }

    /**
     * Manager of the fragments nested in this one
     */
    protected FragmentManager getChildManager() {
        return getChildFragmentManager();
    }

    /**
     * Shows the dialog as a child of this fragment, so it reports back here. Nothing is shown
     * once the fragment has left its activity.
     */
    protected void showDialog(AlertDialogFragment dialog, String tag) {
        if (dialog != null && isAdded()) {
            // As a child transaction the dialog lives and dies with this fragment; isAdded
            // prevents using the child manager after the fragment has left.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        }
    }

    public void showProgress() {
        ProgressHud.show(getActivity());
    }

    public void hideProgress() {
        ProgressHud.dismiss();
    }

    public void showToast(String message) {
        ActivityUtils.showToast(getActivity(), message);
    }

    /**
     * Shows the error message; see showErrorMessage
     */
    public void showError(String message) {
        showErrorMessage(message);
    }

    /**
     * Shows the message as a toast, or the generic error when there is no message
     */
    protected void showErrorMessage(String message) {
        // isEmpty covers both null and "", so e.g. showError(null) shows the generic string
        // resource instead of an empty toast.
        if (TextUtils.isEmpty(message)) {
            ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
        } else {
            ActivityUtils.showToast(getActivity(), message);
        }
    }
}
