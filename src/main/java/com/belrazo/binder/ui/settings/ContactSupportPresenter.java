/*
 * Adds one action to attaching and detaching a view: sending a subject and a message.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

/**
 * Sends a support request or feedback message composed on a {@link ContactSupportView}.
 */
public interface ContactSupportPresenter extends BasePresenter<ContactSupportView, Void> {

    void sendMessage(String subject, String message);
}
