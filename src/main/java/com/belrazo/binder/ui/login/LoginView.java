/*
 * Callbacks a login presenter uses to drive the screen's progress, navigation and errors.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.base.BaseView;

public interface LoginView extends BaseView {

    void navigateToMain();

    void showError(int errorCode);

    void showAccountNotVerified();

}
