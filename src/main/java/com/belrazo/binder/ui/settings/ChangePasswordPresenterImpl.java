/*
 * Presenter for the change-password page. changePassword sends the old and new passwords through
 * the shared profile interactor and reports success or the error code back to the view.
 * loadPasswordRules fetches the rule settings as JSON and turns them into Rule objects for the
 * view. The view is held between attachView and detachView, and each callback checks it, so
 * responses arriving after a detach are dropped.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.api.AuthApi;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.Rule;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordPresenterImpl implements PasswordContract.ChangePasswordPresenter {
    private static final String TAG = ChangePasswordPresenterImpl.class.getSimpleName();

    private PasswordContract.ChangePasswordView view;
    /**
     * Created lazily on the first loadPasswordRules and cleared by release, so a later load
     * creates a fresh one.
     */
    private AuthApi authApi;

    @Override
    public void initialize(Void t) {

    }

    @Override
    public void attachView(PasswordContract.ChangePasswordView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        if (authApi != null) {
            authApi = null;
        }
    }

    /**
     * Requires an attached view when called; both callbacks skip the view if it has been detached.
     * Loading is shown before the request, and both outcomes call view.hideLoading() before
     * reporting.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword) {
        view.showLoading();

        BinderService interactor = MyProfileInteractorImpl.getInstance();
        // No request is made when getInstance returns null, and then neither callback runs.
        if (interactor != null) {
            interactor.changePassword(oldPassword, newPassword, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideLoading();
                        view.onPasswordChanged();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Logged before the view check, so errors are recorded even after detach.
                    Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                        view.showError(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void loadPasswordRules() {
        if (authApi == null) {
            authApi = new AuthService();
        }

        authApi.getPasswordRule(new Callbacks.Callback<JsonWrapper>() {
            @Override
            public void onCompleted(JsonWrapper info) {
                // Each present key becomes one Rule, in the fixed order character, lowercase,
                // uppercase, digit, special, and missing keys are skipped. For example, JSON with
                // only character and digit yields two rules. A null response delivers nothing, and
                // onError is empty, so the view keeps whatever rules it had.
                if (info != null) {
                    List<Rule> rules = new ArrayList<>();

                    if (info.has("character")) {
                        Rule rule = new Rule("character", info.getInt("character"));
                        rules.add(rule);
                    }
                    if (info.has("lowercase")) {
                        Rule rule = new Rule("lowercase", info.getInt("lowercase"));
                        rules.add(rule);
                    }

                    if (info.has("uppercase")) {
                        Rule rule = new Rule("uppercase", info.getInt("uppercase"));
                        rules.add(rule);
                    }

                    if (info.has("digit")) {
                        Rule rule = new Rule("digit", info.getInt("digit"));
                        rules.add(rule);
                    }

                    // The special rule also needs a non-empty special_characters string, which it
                    // carries as a third argument.
                    if (info.has("special") && info.has("special_characters") && !UrlUtils.isEmpty(info.getString("special_characters"))) {
                        Rule rule = new Rule("special", info.getInt("special"), info.getString("special_characters"));
                        rules.add(rule);
                    }

                    if (view != null) {
                        view.setPasswordRules(rules);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

}
