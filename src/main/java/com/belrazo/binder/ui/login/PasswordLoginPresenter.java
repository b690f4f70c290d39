/*
 * Runs email/password login against an AuthApi and reports the outcome to a LoginView. initialize
 * creates the interactor through createInteractor, login sends the request, and the anonymous
 * callback hides progress and then navigates to main, shows the not-verified screen or shows the
 * error code. The interactor is the only state kept between calls, so initialize must run before
 * login, and release clears it.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.AuthApi;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

public class PasswordLoginPresenter extends BasePresenter2<LoginView, Void> implements LoginPresenter2 {
    private static final String tag = PasswordLoginPresenter.class.getSimpleName();

    private AuthApi interactor;

    /**
     * Package-private so a subclass can supply a different AuthApi.
     */
    AuthApi createInteractor() {
        return new AuthService();
    }

    @Override
    public void initialize(Void arg) {
        interactor = createInteractor();
    }

    @Override
    public void release() {
        super.release();
        // Once destroyed, login makes no request and leaves the view untouched.
        interactor = null;
    }

    @Override
    public void login(String email, String password, boolean showLoading) {
        // Progress appears only when the caller asks for it, yet every callback path calls
        // hideProgress on a present view.
        if (view != null && showLoading) {
            view.showProgress();
        }

        if (interactor != null) {
            interactor.loginWithEmail(email, password, new Callback() {
                @Override
                public void onCompleted(Object data) {
                    onLoginSuccess((Void) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(tag, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    // 3000: the account has not been verified yet
                    if (errorCode == 3000) {
                        if (view != null) {
                            view.hideProgress();
                            view.showAccountNotVerified();
                        }
                    } else {
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode);
                        }
                    }
                }

                public void onLoginSuccess(Void result) {
                    Log.i(tag, "onCompleted()");
                    // The view is read when the response arrives, not when login was called, so a
                    // view gone by then gets no update.
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

            });
        }
    }
}
