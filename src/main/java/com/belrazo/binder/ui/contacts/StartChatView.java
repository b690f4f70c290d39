/*
 * Callbacks the start-chat presenter uses to show the contact and to deliver the invitees for the
 * new chat.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;

public interface StartChatView extends BaseView {
    public void showUser(Contact user);
    public void onInvitesReady(InviteesVO vo, Contact user);
}
