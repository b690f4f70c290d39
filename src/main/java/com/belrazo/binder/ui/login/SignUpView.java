/*
 * Adds the sign-up screen's callbacks for verification codes, password rules and registration
 * results to the login view.
 */
package com.belrazo.binder.ui.login;

import com.belrazo.binder.ui.vo.Rule;

import java.util.List;

public interface SignUpView extends LoginView {

    void showVerifyCodeSent();

    void showPasswordRules(List<Rule> rules);

    void showSignUpResult(boolean success);

    void showSignUpError(String errorMsg);

    void showVerifyEmailSuccess();

    void showVerifyEmailError(final int errorCode);

    void showSendCodeError(final int errorCode);
}
