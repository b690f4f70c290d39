/*
 * A singleton with no state of its own beyond the instance; clear empties the address-book cache
 * and then stops the call service.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.call.CallService;

/**
 * Owns the contact data the app keeps for the signed-in user: the phone's address book read for
 * the dialpad and the contacts calls are matched against. clear drops all of it (on logout).
 */
public class ContactsManager {

    private static ContactsManager instance;

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    ContactsManager() {
    }

    public void clear() {
        MobileContactsCache.getInstance().clear();
        CallService.getInstance().stop();
    }
}
