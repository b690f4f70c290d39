/*
 * Callbacks that a contacts screen gives its presenter to show a user, a contact or an error,
 * remove an entry and redraw the list.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.SortedContactItem;

public interface ContactsView2 extends BasePresenter<ContactsPresenter3, Void> {

    void showUser(final Contact contact);

    void showUserWithMessage(final Contact contact, final String message);

    void showContactInfo(SortedContactItem userInfo);

    void showError(String error);

    void removeContact(SortedContactItem contactInfo);

    void refreshList();
}
