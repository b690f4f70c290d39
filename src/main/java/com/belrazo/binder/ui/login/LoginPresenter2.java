/*
 * Declares the email-and-password login presenter contract, bound to a LoginView.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.base.BasePresenter;

public interface LoginPresenter2 extends BasePresenter<LoginView, Void> {
    void login(String email, String password, boolean showLoading);
}
