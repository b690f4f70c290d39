/*
 * Drives sign-up: it fetches password rules, sends and checks email verification codes, registers
 * the account and can log in, reporting each result to a SignUpView. initialize must run first,
 * since every request method does nothing while the interactor is null. attachView stores the
 * view, detachView leaves it in place, and release clears both view and interactor. Each callback
 * checks the view when the response arrives.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.AuthApi;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.Rule;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SignUpPresenterImpl implements SignUpPresenter {

    private static final String tag = SignUpPresenterImpl.class.getSimpleName();
    private AuthApi interactor;
    private SignUpView view;

    /**
     * Unlike PasswordLoginPresenter, progress is always shown and every error, code 3000 included,
     * goes to showError.
     */
    @Override
    public void login(String email, String password, boolean showLoading) {
        Log.d(tag, "login()");
        if (null != view) {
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
                    Log.i(tag, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (null != view) {
                        view.hideProgress();
                        view.showError(errorCode);
                    }
                }

                public void onLoginSuccess(Void result) {
                    Log.i(tag, "onCompleted()");
                    if (null != view) {
                        view.hideProgress();
                        view.navigateToMain();
                    }
                }

            });
        }
    }

    @Override
    public void signUp(String email, String fname, String lname, String pwd, String userData) {
        // Registration without a code passes null as the code down the same path.
        signUpWithVerifyCode(email, null, fname, lname, pwd, userData);
    }

    /**
     * Called from initialize; its result is the interactor for every later request.
     */
    AuthApi createInteractor() {
        return new AuthService();
    }

    @Override
    public void initialize(Void data) {
        interactor = createInteractor();
    }

    @Override
    public void attachView(LoginView view) {
        // The cast requires the attached view to be a SignUpView; any other LoginView throws
        // ClassCastException here.
        this.view = (SignUpView)view;

    }

    @Override
    public void detachView() {
    }

    @Override
    public void release() {
        this.view = null;
        if (interactor != null) {
            interactor = null;
        }
    }

    @Override
    public void requestPasswordRules() {
        if (interactor != null) {
            // Errors from this request are ignored, so on failure the view receives no rules.
            interactor.getPasswordRule(new Callback() {
                @Override
                public void onCompleted(Object data) {
                    onRulesReceived((JsonWrapper) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                // Rules are added in a fixed order, character, lowercase, uppercase, digit,
                // special, and only for keys present in the response; the special rule also needs
                // a non-empty special_characters string, passed to the Rule as its third argument.
                // A null response sends nothing to the view.
                public void onRulesReceived(JsonWrapper data) {
                    if (data != null) {
                        List<Rule> rules = new ArrayList<Rule>();
                        if (data.has("character")) {
                            Rule rule = new Rule("character", data.getInt("character"));
                            rules.add(rule);
                        }
                        if (data.has("lowercase")) {
                            Rule rule = new Rule("lowercase", data.getInt("lowercase"));
                            rules.add(rule);
                        }
                        if (data.has("uppercase")) {
                            Rule rule = new Rule("uppercase", data.getInt("uppercase"));
                            rules.add(rule);
                        }
                        if (data.has("digit")) {
                            Rule rule = new Rule("digit", data.getInt("digit"));
                            rules.add(rule);
                        }
                        if (data.has("special") && data.has("special_characters") && !UrlUtils.isEmpty(data.getString("special_characters"))) {
                            Rule rule = new Rule("special", data.getInt("special"), data.getString("special_characters"));
                            rules.add(rule);
                        }

                        if (view != null) {
                            view.showPasswordRules(rules);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void sendVerifyCode(String email, final boolean reveryCode) {
        if (interactor != null) {
            interactor.verifyEmail(email, new Callback() {
                @Override
                public void onCompleted(Object data) {
                    onVerifyCodeSent((Void) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // When reveryCode is true the view hears neither success nor failure of the
                    // send.
                    if (view != null && !reveryCode) {

                        view.showSendCodeError(errorCode);
                    }
                }

                public void onVerifyCodeSent(Void data) {
                    if (view != null && !reveryCode) {
                        view.showVerifyCodeSent();
                    }
                }

            });
        }
    }

    @Override
    public void verifyEmailCode(String email, String code) {
        if (interactor != null) {
            // Success and failure each map to their own view method; no progress indicator is
            // shown for this call.
            interactor.verifyEmailCode(email, code, new Callback() {

                @Override
                public void onCompleted(Object data) {
                    onVerifyCodeSuccess((Void) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showVerifyEmailError(errorCode);
                    }
                }

                public void onVerifyCodeSuccess(Void data) {
                    if (view != null) {
                        view.showVerifyEmailSuccess();
                    }
                }

            });
        }
    }

    @Override
    public void signUpWithVerifyCode(String email, String code, String fname, String lname, String pwd, String userData) {
        Log.d(tag, "signUp()");
        if (interactor != null) {
            // Progress appears only when a request will actually be sent, because it sits inside
            // the interactor check.
            if (view != null) {
                view.showProgress();
            }
            // the device time zone is sent along with the registration
            String tzName = null;
            // The zone's ID string, not an offset, is what register receives.
            TimeZone tz = TimeZone.getDefault();
            if (tz != null){
                tzName = tz.getID();
            }
            interactor.register(email, code, fname, lname, pwd, tzName, new Callback() {
                @Override
                public void onCompleted(Object data) {
                    onSignUpSuccess((Void) data);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(tag, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (null != view) {
                        view.hideProgress();
                        // Failures show the server's message text rather than the numeric code.
                        view.showSignUpError(errorMsg);
                    }
                }

                public void onSignUpSuccess(Void data) {
                    // userData is treated as a format string filled with the current user's item
                    // id, for instance "room-%s" with id "42" gives "room-42", and a personal room
                    // is created with it only when userData is non-empty and a current user with a
                    // non-empty id exists.
                    if (!StringUtils.isEmpty(userData) && MyProfileInteractorImpl.getInstance().getCurrentUser() != null &&
                            !UrlUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCurrentUser().getItemId())) {
                        MyProfileInteractorImpl.getInstance().createPersonalRoom(null, String.format(userData, MyProfileInteractorImpl.getInstance().getCurrentUser().getItemId()));
                    }
                    // showSignUpResult(true) follows whether or not the room step ran.
                    if (null != view) {
                        view.hideProgress();
                        view.showSignUpResult(true);
                    }
                }

            });
        }
    }

}
