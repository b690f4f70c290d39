/*
 * Adds two outcomes of sending to the base view: close after success, and showError with the
 * server's code and message.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BaseView;

/**
 * The support-request and feedback screens, as their presenter drives them: progress while the
 * message is sent, then close on success or show the error.
 */
public interface ContactSupportView extends BaseView {

    void close();

    void showError(int errorCode, String message);
}
