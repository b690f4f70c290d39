/*
 * Pairs the transaction details presenter with the view it drives. setBinder, on top of
 * FlowPresenter2, creates a TransactionSyncImpl. loadDetails then initialises it with the base
 * object and subscribes to step changes, and step adds, updates and deletes are passed on to the
 * view. subscribeTransactions registers for transaction changes through accessInteractor. Only
 * updates to the transaction equal to the base object reach the view. release unsubscribes the
 * sync service.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.ContentService;
import com.belrazo.binder.model.api.TransactionSyncImpl;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.flow.FeedFlowView;
import com.belrazo.binder.ui.flow.FlowPresenter2;

import java.util.List;

public interface TransactionDetailsContract {

    class TransactionDetailsPresenter extends FlowPresenter2<TransactionDetailsView, Transaction> implements BinderService3.MemberListener, ContentService.ContentListener{
        private static final String TAG12 = TransactionDetailsPresenter.class.getSimpleName();

        private ContentService repository;

        public TransactionDetailsPresenter(){

        }

        @Override
        public void setBinder(Flow data) {
            super.setBinder(data);
            // A new service on each setBinder call. loadDetails reads it without a null check, so
            // calling loadDetails before setBinder, or after release, throws NullPointerException.
            repository = new TransactionSyncImpl();
        }

        public void loadDetails() {
            // Initialised again on every call, with whatever baseObject is at that moment.
            repository.init(baseObject, this);
            repository.subscribeSteps();
        }

        public void subscribeTransactions() {
            if (accessInteractor != null) {
                // The cast picks the MemberListener form of the callback setter.
                accessInteractor.setTransactionCallback((BinderService3.MemberListener) this);
                accessInteractor.subscribeTransactions(null);
            }
        }

        @Override
        public void release() {
            super.release();

            if (repository != null) {
                repository.unsubscribe();
                repository = null;
            }
        }

        @Override
        public void onItemsAdded(List<Transaction.Step> addedArray) {
            if (view != null) {
                view.onStepsAdded(addedArray);
            }
        }

        @Override
        public void onItemsUpdated(List<Transaction.Step> updatedArray) {
            if (view != null) {
                view.onStepsUpdated(updatedArray);
            }
        }

        @Override
        public void onItemsDeleted(List<Transaction.Step> deletedArray) {
            if (view != null) {
                view.onStepsDeleted(deletedArray);
            }
        }

        @Override
        public void onAttachmentsAdded(List<Reference> attachments) {

        }

        @Override
        public void onAttachmentsUpdated(List<Reference> attachments) {

        }

        @Override
        public void onAttachmentsDeleted(List<Reference> attachments) {

        }

        @Override
        public void onTransactionsAdded(List<Transaction> transactions) {

        }

        @Override
        public void onTransactionsUpdated(List<Transaction> transactions) {
            if (transactions != null) {
                for (Transaction transaction : transactions) {
                    // Notifies once per matching entry, so a list holding the base object twice
                    // calls onTransactionChanged twice.
                    if (baseObject != null && baseObject.equals(transaction)) {
                        if (view != null) {
                            view.onTransactionChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onTransactionsDeleted(List<Transaction> transactions) {

        }
    }

    /**
     * Steps and transaction changes are reported here; the lists carry only the changed steps.
     */
    interface TransactionDetailsView extends FeedFlowView {
        void onTransactionChanged();

        void onStepsUpdated(List<Transaction.Step> updatedArray);

        void onStepsDeleted(List<Transaction.Step> deletedArray);

        void onStepsAdded(List<Transaction.Step> addedArray);
    }
}
