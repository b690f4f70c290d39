/*
 * Loads a transaction's attachments through a TransactionSyncImpl content service and hands them
 * to the view, leaving out references whose original file is deleted. setTransaction must be
 * called first: it registers on the event bus, creates the service and initialises it with this
 * presenter as listener. attachView then starts the first fetch. Any attachment add, update or
 * delete callback, and bus event 197, trigger a full reload. Step callbacks are ignored.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ContentService;
import com.belrazo.binder.model.api.TransactionSyncImpl;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TransactionAttachmentsPresenter extends BasePresenter2<TransactionAttachmentsView, Transaction> implements ContentService.ContentListener {
    private static final String TAG = TransactionAttachmentsPresenter.class.getSimpleName();

    private ContentService repository;
    private Transaction transaction;

    public void setTransaction(Transaction data) {
        transaction = data;
        // Paired with the unregister call in release.
        EventBus.getInstance().register(this);

        repository = new TransactionSyncImpl();
        repository.init(transaction, this);
    }

    @Override
    public void attachView(TransactionAttachmentsView view) {
        super.attachView(view);
        loadAttachmentsIfReady();
    }

    private void loadAttachmentsIfReady() {
        // With no transaction, nothing is fetched and the view never receives a list.
        if (transaction != null) {
            fetchAttachments();
        }
    }

    private void fetchAttachments() {
        if (repository != null) {
            // On error the failure is only logged, so the view keeps the list it had.
            repository.retrieveAll(new Callbacks.Callback<List<Reference>>() {
                @Override
                public void onCompleted(List<Reference> attachments) {
                    onAttachmentsFetched(attachments);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message);
                }

                public void onAttachmentsFetched(List<Reference> attachments) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    // A new list is built even for null or empty results, so the view is cleared
                    // then. For example, three references with one deleted original give two rows.
                    List<EntityBase> allAttachments = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (Reference reference : attachments) {
                            if (!reference.isOriginalFileDeleted()) {
                                allAttachments.add(reference);
                            }
                        }
                    }

                    // The view may be gone by the time the callback fires; the result is then
                    // discarded.
                    if (view != null) {
                        view.showAttachments(allAttachments);
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        if (repository != null) {
            repository.unsubscribe();
            // Nulling it makes any later reload trigger skip the fetch.
            repository = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            // Event id 197 reloads the list; every other id is ignored.
            case 197:
                loadAttachmentsIfReady();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemsAdded(List<Transaction.Step> addedArray) {

    }

    @Override
    public void onItemsUpdated(List<Transaction.Step> updatedArray) {

    }

    @Override
    public void onItemsDeleted(List<Transaction.Step> deletedArray) {

    }

    @Override
    public void onAttachmentsAdded(List<Reference> attachments) {
        // The whole list is refetched rather than applying the changed references.
        loadAttachmentsIfReady();
    }

    @Override
    public void onAttachmentsUpdated(List<Reference> attachments) {
        loadAttachmentsIfReady();
    }

    @Override
    public void onAttachmentsDeleted(List<Reference> attachments) {
        loadAttachmentsIfReady();
    }

}
