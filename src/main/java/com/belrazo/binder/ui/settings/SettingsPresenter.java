/*
 * Contract the settings fragment calls for email saving, personal URL aliases, confirmation resend
 * and logout.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

public interface SettingsPresenter extends BasePresenter<ProfileSettingsView, Void> {

    void saveEmail(String email);

    void createPersonalUrl(String alias);

    void resendConfirmation();

    void logout();
}
