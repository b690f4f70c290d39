/*
 * Declares a content service bound to one Transaction: init supplies the transaction and a
 * ContentListener, which receives added, updated and deleted batches both of steps and of
 * Reference attachments, while retrieveAll delivers the references through an asynchronous
 * callback.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;

import java.util.List;

public interface ContentService extends Callbacks {
    interface ContentListener {
        void onItemsAdded(List<Transaction.Step> arr);

        void onItemsUpdated(List<Transaction.Step> arr);

        void onItemsDeleted(List<Transaction.Step> arr);

        void onAttachmentsAdded(List<Reference> arr);

        void onAttachmentsUpdated(List<Reference> arr);

        void onAttachmentsDeleted(List<Reference> arr);
    }

    void init(Transaction tran, ContentListener o);

    void unsubscribe();

    void subscribeSteps();

    void retrieveAll(AsyncCallback<List<Reference>> st);

}
