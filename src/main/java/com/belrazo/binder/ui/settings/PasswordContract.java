/*
 * Contract between the change-password page and its presenter: the presenter handles password
 * changes and rule loading, and the view receives the rules, the success signal, or an error code
 * with its message.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.Rule;

import java.util.List;

public interface PasswordContract {
    public interface ChangePasswordView extends BaseView {

        void onPasswordChanged();

        void showError(int errCode, String errMsg);

        void setPasswordRules(List<Rule> rules);
    }

    public interface ChangePasswordPresenter extends BasePresenter<ChangePasswordView, Void> {
        void changePassword(String oldPassword, String newPassword);

        void loadPasswordRules();
    }
}
