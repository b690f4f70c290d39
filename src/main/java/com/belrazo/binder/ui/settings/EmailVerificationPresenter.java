/*
 * Contract for the verification screen's presenter: sending the confirmation email and changing
 * the address.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

/**
 *
 * The presenter to request email verification
 */
public interface EmailVerificationPresenter extends BasePresenter<EmailVerificationView, Void> {
    void sendVerificationEmail(boolean isShowResult);

    void changeEmail(String email);
}
