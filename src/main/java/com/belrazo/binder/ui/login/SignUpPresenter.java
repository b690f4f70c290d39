/*
 * Extends login with password-rule lookup, email code sending and checking, and registration with
 * or without a code.
 */
package com.belrazo.binder.ui.login;

public interface SignUpPresenter extends LoginPresenter2 {

  void requestPasswordRules();

  void sendVerifyCode(String email, final boolean reveryCode);

  void verifyEmailCode(String email, String code);

  void signUp(String email, String fname, String lname, String pwd, String userData);

  void signUpWithVerifyCode(String email, String code, String fname, String lname, String pwd, String userData);
}
