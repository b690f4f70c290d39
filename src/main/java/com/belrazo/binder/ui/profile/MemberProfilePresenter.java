/*
 * Operations the profile fragment asks of its presenter, on top of the BasePresenter lifecycle
 * bound to a MemberProfileView and a Contact.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BasePresenter;

public interface MemberProfilePresenter extends BasePresenter<MemberProfileView, Contact> {
    boolean isExternalUser(Contact user);

    void startChat();

    void startMeet(boolean includesAudio);

    void makeCall(Contact peer, String peerNumber);

    void removeContact();
}
