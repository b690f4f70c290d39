/*
 * Fragment callbacks typed to LoginPresenter2 and a support Fragment, with one extra call to hide
 * progress.
 */
package com.belrazo.binder.ui.pager2;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.base.FragmentCallbacks;
import com.belrazo.binder.ui.login.LoginPresenter2;

public interface SearchTabView extends FragmentCallbacks<LoginPresenter2, Fragment>  {
    void hideProgress();
}
