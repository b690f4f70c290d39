/*
 * Declares the callbacks a ContactsPresenter uses to show the loaded contacts, send an invitation
 * to a contact, report an error code and confirm a contact's removal.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

/**
 * View side of the phone-contact list of the dial pad, driven by ContactsPresenter.
 */
public interface ContactsView extends BaseView {

    void showContacts(List<SortedContactItem<ContactInfo>> contacts);

    void sendInvitation(SimpleEntity contact);

    void onError(int errorCode);

    void onContactRemoved(SortedContactItem contact);
}
