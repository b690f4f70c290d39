/*
 * Defines the two sides of the transaction list screen: a view that takes transaction lists to
 * show, append, redraw or remove, and a presenter, initialized with a string, that also fetches
 * the flow behind a transaction.
 */
package com.belrazo.binder.ui.transaction;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TransactionContract {

    interface View2 extends BaseView{

        void showTransactions(List<Transaction> transactions);

        void updateTransactions(List<Transaction> transactions);

        void refreshTransactions(List<Transaction> transactions);

        void replaceTransactions(List<Transaction> transactions);

    }

    interface Presenter extends BasePresenter<View2, String> {

        void fetchFlow(Transaction transaction, Callbacks.AsyncCallback<Flow> callback);

    }

}
