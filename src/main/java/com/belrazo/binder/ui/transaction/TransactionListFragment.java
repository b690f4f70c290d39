/*
 * Shows a binder's transactions as a list, newest first, under an action bar whose Close button
 * finishes the activity. The presenter is created and initialized in onCreate with the binderId
 * argument. The adapter is built in onViewCreated before the fragment hands itself to the
 * presenter, so later calls that show, append, redraw or remove transactions find a ready adapter.
 * Tapping a row asks the presenter for that transaction's flow and opens the flow detail screen
 * when it arrives.
 */
package com.belrazo.binder.ui.transaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;

public class TransactionListFragment extends MvpFragment<TransactionContract.Presenter> implements View.OnClickListener,
        ActionBarListenerProvider, TransactionContract.View2{
    private static final String TAG = TransactionListFragment.class.getSimpleName();

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Title_Transactions);
                actionBarView.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the action bar's right text, set to Close in getActionBarListener, is handled;
        // other clicks are ignored.
        if (id == R.id.btn_right_text) {
            // Close
            ActivityUtils.finishActivity(getActivity());
            return;
        }
    }

    private TransactionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is initialized here, before onViewCreated passes the view to it, because
        // initialize stores the binder id and creates the service that attaching relies on.
        presenter = new TransactionListPresenter();

        String binderId = getBinderId();
        Log.i(TAG, "onCreate: binderId={}", binderId);

        presenter.initialize(binderId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_trans_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before onViewCreate so that any list the presenter delivers from
        // then on is not dropped by the null checks on adapter.
        adapter = new TransactionAdapter(getContext());
        setListAdapter(adapter);

        presenter.onViewCreate(this);
    }

    @Override
    public void showTransactions(List<Transaction> transactions) {
        // Replaces the whole list with a clear, an add and a single sort, so an empty list empties
        // the screen while null leaves it as it was.
        if (transactions != null && adapter != null) {
            adapter.clear();
            adapter.addAll(transactions);
            adapter.sort(timeComparator);
        }

    }

    @Override
    public void updateTransactions(List<Transaction> transactions) {
        // Appends only non-null valid entries and re-sorts once at the end, and only if something
        // was added; a list with no valid entries leaves the adapter untouched.
        if (getActivity() != null && adapter != null && transactions != null) {
            boolean updated = false;
            for (Transaction t : transactions) {
                if (t != null && t.isValid()) {
                    adapter.add(t);
                    updated = true;
                }
            }

            if (updated) {
                adapter.sort(timeComparator);
            }

        }
    }

    @Override
    public void refreshTransactions(List<Transaction> transactions) {
        // Does not change the adapter's contents; it only redraws the current rows, and only when
        // at least one non-null valid entry is passed, stopping at the first one found.
        if (getActivity() != null && adapter != null) {
            boolean updated = false;
            if (transactions != null) {
                for (Transaction t : transactions) {
                    if (t != null && t.isValid()) {
                        updated = true;
                        break;
                    }
                }
            }

            if (updated) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void replaceTransactions(List<Transaction> transactions) {
        if (getActivity() != null && adapter != null && transactions != null) {
            // Notification is switched off so the removals below do not each trigger a redraw; the
            // single notifyDataSetChanged afterwards redraws once.
            adapter.setNotifyOnChange(false);
            for (Transaction t : transactions) {
                if (t != null && t.isValid()) {
                    adapter.remove(t);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Transaction transaction = adapter.getItem(position);

        if (presenter != null) {
            presenter.fetchFlow(transaction, new Callbacks.AsyncCallback<Flow>() {
                @Override
                public void onCompleted(Flow response) {
                    handleFlow(response);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, errorMsg);
                }

                public void handleFlow(Flow flow) {
                    // The flow can arrive after the fragment has left its activity, so navigation
                    // is skipped then, and also when no flow came back; errors are only logged.
                    if (getActivity() == null || flow == null) {
                        return;
                    }

                    ActivityNavigator.navigateToFlowDetail(getContext(), flow, false);
                }
            });
        }

    }

    private String getBinderId() {
        // Returns null when the fragment has no arguments or they hold no binderId entry.
        return super.getArguments() == null ? null : super.getArguments().getString("binderId");
    }

    // Descend.
    private Comparator<Transaction> timeComparator = new Comparator<Transaction>() {

        @Override
        public int compare(Transaction lhs, Transaction rhs) {
            // Orders newest first: for lhs timestamp 5 and rhs 9 it returns 1, placing rhs ahead;
            // comparing instead of subtracting keeps large timestamps from overflowing the int
            // result.
            long lt = lhs.getTimestamp();
            long rt = rhs.getTimestamp();
            if (lt < rt) {
                return 1;
            } else if (lt > rt) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Each row keeps a ViewHolder in its tag, created in createViewFromResource and read back in
     * bindView to set the row title without another view lookup.
     */
    private class TransactionAdapter extends ObjectListAdapter<Transaction> {

        public TransactionAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createViewFromResource(Context context, int position, ViewGroup parent, int resource) {
            ViewHolder itemViewHolder = new ViewHolder();
            View convertView = LayoutInflater.from(context).inflate(R.layout.transaction_list_item, null);
            itemViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(itemViewHolder);
            return convertView;
        }

        private class ViewHolder {
            public TextView titleView;

            void bind(Transaction transaction) {
                if (transaction != null) {
                    titleView.setText(transaction.getTitle());
                }
            }
        }

        @Override
        protected void bindView(View v, Context context, int position) {
            Transaction transaction = getItem(position);
            ViewHolder itemViewHolder = (ViewHolder) v.getTag();
            itemViewHolder.bind(transaction);
        }
    }
}
