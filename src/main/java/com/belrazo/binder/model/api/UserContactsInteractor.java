/*
 * Declares how the contacts list is read: init hands over the client and change listener,
 * subscribe delivers the full list once and keeps receiving changes, and unsubscribe ends that.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.SimpleEntity;
import com.belrazo.isdk.IsdkClient;

import java.util.Collection;
import java.util.List;

/**
 * The current user's contacts: the list, and its changes while subscribed.
 */
public interface UserContactsInteractor extends Callbacks {

    /**
     * Pushed changes of the contact list.
     */
    interface OnContactsChangedListener {
        void onContactsAdded(List<SimpleEntity> contacts);

        void onContactsRemoved(List<SimpleEntity> contacts);

        void onContactsUpdated(List<SimpleEntity> contacts);
    }

    /**
     * The listener may be null when only the first answer matters.
     */
    void init(IsdkClient sdk, OnContactsChangedListener listener);

    /**
     * The callback gets the whole list once; later changes go to the listener given to init.
     */
    void subscribe(Callback<Collection<SimpleEntity>> callback);

    /**
     * In UserContactsInteractorImpl this also empties the contact cache, so the next subscribe
     * builds every contact object anew.
     */
    void unsubscribe();
}
