package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.isdk.IsdkClient;

import java.util.List;

/**
 * Requests about one contact. init must supply the client and the contact before any other call.
 */
public interface UserService extends
        Callbacks
{
    void init(IsdkClient sdk, Contact user);

    void reset();

    void fetchSharedBinders2(final AsyncCallback<List<Board>> callback);

    void lookupEmailStatus2(final AsyncCallback<Integer> callback);
    void removeContact2(final AsyncCallback<Contact> callback);
}
