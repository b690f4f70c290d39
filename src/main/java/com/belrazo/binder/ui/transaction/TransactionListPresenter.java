/*
 * Connects a binder's live data service to the transaction list view. initialize stores the binder
 * id, creates the service and registers this object for binder and transaction events. attachView
 * then subscribes to the binder, and once it loads the presenter subscribes to its transactions
 * and shows the valid, undeleted ones. Later added, updated and deleted events reach the view as
 * appends, redraws and removals, and each is dropped while no view is attached.
 */
package com.belrazo.binder.ui.transaction;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionListPresenter implements BinderService3.BinderChangeListener, BinderService3.MemberListener, TransactionContract.Presenter {

    private BinderService3 binderService;
    private TransactionContract.View2 transactionView;
    private String binderId;
    @Override
    public void fetchFlow(Transaction transaction, Callbacks.AsyncCallback<Flow> callback) {
        // After release the service is gone, so the request is dropped without the callback ever
        // being called.
        if (binderService != null) {
            binderService.fetchFlow(transaction, callback);
        }
    }

    @Override
    public void initialize(String binderId) {
        TransactionListPresenter.this.binderId = binderId;
        binderService = new BinderManager();
        binderService.setBinderChangeListener(this);
        binderService.setTransactionCallback(this);


    }

    @Override
    public void release() {
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
    }

    @Override
    public void attachView(TransactionContract.View2 view) {
        transactionView = view;
        // initialize must have run first, since this dereferences the binderService created there.
        binderService.subscribeBinderById(binderId, null);
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the service and its subscriptions stay until release, and
        // events arriving meanwhile are ignored by the null checks on transactionView.
        transactionView = null;
    }




    @Override
    public void onBinderLoaded(boolean notify) {
        binderService.subscribeTransactions(new Callbacks.AsyncCallback<List<Transaction>>() {
            @Override
            public void onCompleted(List<Transaction> response) {
                handleTransactions(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }

            public void handleTransactions(List<Transaction> transactions) {
                // Filters out null, invalid and deleted entries; a null response still shows an
                // empty list, which clears the view.
                List<Transaction> activeTransactions = new ArrayList<Transaction>();
                if (transactions != null) {
                    for (Transaction trans : transactions) {
                        if (trans != null && trans.isValid() && !trans.isDeleted()) {
                            activeTransactions.add(trans);
                        }
                    }
                }

                if (transactionView != null) {
                    transactionView.showTransactions(activeTransactions);
                }
            }
        });




    }


    @Override
    public void onTransactionsAdded(List<Transaction> transactions) {
        // Add
        if (transactionView != null) {
            transactionView.updateTransactions(transactions);
        }
    }

    @Override
    public void onTransactionsUpdated(List<Transaction> transactions) {
        // Update
        if (transactionView != null) {
            transactionView.refreshTransactions(transactions);
        }

        // After the redraw, deleted entries are collected and passed to onTransactionsDeleted, so
        // for updates [a, b] where only b is deleted, both rows are redrawn and then b is removed
        // from the list.
        List<Transaction> delTransactions = new ArrayList<Transaction>();
        for (Transaction transaction : transactions) {
            if (transaction.isDeleted()) {
                delTransactions.add(transaction);
            }
        }
        if (!delTransactions.isEmpty()) {
            onTransactionsDeleted(delTransactions);
        }
    }

    @Override
    public void onTransactionsDeleted(List<Transaction> transactions) {
        if (transactionView != null) {
            transactionView.replaceTransactions(transactions);
        }
    }





    /**
     * Member events and the remaining binder events required by the listener interfaces are
     * accepted and ignored.
     */
    @Override
    public void onMembersAdded(List<Member> members) {

    }

    @Override
    public void onMembersUpdated(List<Member> members) {

    }

    @Override
    public void onMembersDeleted(List<Member> members) {

    }


    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {
    }

    @Override
    public void onBinderUpToDate() {
    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {

    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderAccessFailed(int errorCode, String errorMsg) {

    }
}
