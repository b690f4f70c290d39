/*
 * Logs in with a user id and token through an AuthApi and moves a LoginView to main on success.
 * initialize must precede attachView, which throws if the interactor or the view is null and
 * navigates straight to main when the SDK already reports ready. detachView clears the view;
 * release does nothing.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.AuthApi;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.util.Log;

public class SsoLoginPresenter implements LoginPresenter {
    private static final String tag = SsoLoginPresenter.class.getSimpleName();

    private AuthApi interactor;
    private LoginView view;

    @Override
    public void initialize(Void data) {
        interactor = new AuthService();
    }

    @Override
    public void attachView(LoginView view) {
        this.view = view;

        if (null == interactor) {
            throw new IllegalStateException("mInteractor cannot be null");
        }

        if (null == this.view) {
            throw new IllegalStateException("mView cannot be null");
        }


        // An already ready SDK sends the view to main at attach time, before any login call.
        if (interactor.isSdkReady()) {
            this.view.navigateToMain();
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
    }

    @Override
    public int login(String uid, String token) {
        Log.d(tag, "sso login, uid={}", uid);
        if (null != view) {
            view.showProgress();
        }

        if (interactor != null) {
            interactor.loginWithUserId(uid, token, new Callback() {

                @Override
                public void onCompleted(Object data) {
                    onLoginSuccess((Void) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(tag, "loginWithUserId() error");
                    // A view detached before the response arrives is skipped, since detachView
                    // sets it to null.
                    if(null != view)
                    {
                        view.hideProgress();
                        view.showError(errorCode);
                    }
                }

                public void onLoginSuccess(Void result) {
                    Log.i(tag, "loginWithUserId() success");
                    if(null != view)
                    {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

            });
        }
        return 0;
    }
}
