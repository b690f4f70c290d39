package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.base.BasePresenter;

/**
 * The presenter for user login
 */
public interface LoginPresenter extends BasePresenter<LoginView, Void> {

    /**
     * Starts a login with the given user and token.
     */
    int login(String user, String token);

}
