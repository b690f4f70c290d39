/*
 * Declares operations on one contact. init supplies the client and the contact that the
 * implementation later reads for shared binders, email status and contact removal.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.isdk.IsdkClient;

import java.util.List;

public interface UserService extends
        Callbacks
{
    void init(IsdkClient sdk, Contact user);

    void reset();

    void fetchSharedBinders(final AsyncCallback<List<Board>> callback);

    void lookupEmailStatus(final AsyncCallback<Integer> callback);
    void removeContact(final AsyncCallback<Contact> callback);
}
