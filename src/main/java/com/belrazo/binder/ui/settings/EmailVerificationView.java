/*
 * Operations the verification presenter calls to show the address, report send results and leave.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BaseView;

public interface EmailVerificationView extends BaseView {
    void showEmail(String email);

    void showSendSuccess();

    void showSendError();

    void navigateNext();
}
