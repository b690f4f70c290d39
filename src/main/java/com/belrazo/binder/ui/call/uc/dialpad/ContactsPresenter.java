/*
 * Declares the presenter of the dial pad's contact list. It is given the screen's loader manager,
 * loads the contacts, and handles selecting, removing and inviting a contact by e-mail, reporting
 * to ContactsView.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.support.v4.app.LoaderManager;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.SortedContactItem;

/**
 * Loads the phone contacts of the dial pad's contact list and reports them to its ContactsView.
 */
public interface ContactsPresenter extends BasePresenter<ContactsView, Void> {

    /**
     * The loader manager of the screen, used to query the phone contacts.
     */
    void setLoaderManager(LoaderManager manager);

    void loadContacts();

    void onContactSelected(SortedContactItem contact);

    void onContactRemoved(SortedContactItem contact);

    void inviteByEmail(String email, String firstName, String lastName);
}
