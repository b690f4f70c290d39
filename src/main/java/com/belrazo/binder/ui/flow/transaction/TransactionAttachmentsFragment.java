/*
 * Hosts the attachment list for one transaction, which is read from the "arg_binder_transaction"
 * argument. That argument is unwrapped to a BinderTransactionVO and converted to an entity.
 * onCreate builds the presenter and gives it the transaction, which starts its sync service.
 * onViewCreated builds the adapter and list and then attaches this view to the presenter, which
 * starts a fetch whose result arrives through showAttachments. Tapping the left text button
 * finishes the host activity.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

import org.parceler.Parcels;

public class TransactionAttachmentsFragment extends BaseFragment3<TransactionAttachmentsPresenter> implements View.OnClickListener, ActionBarListenerProvider, TransactionAttachmentsView {
    public static final String TAG = TransactionAttachmentsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TransactionAttachmentsAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterObserver;

    public TransactionAttachmentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTransaction decodes the arguments afresh on every call; here and in onViewCreated
        // each call gets its own result.
        presenter = new TransactionAttachmentsPresenter();
        presenter.setTransaction(this.getTransaction());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Paired with unregisterForContextMenu in onDestroyView, so a recreated view registers
        // again.
        super.registerForContextMenu(recyclerView);

        adapter = new TransactionAttachmentsAdapter(getTransaction());

        // The observer's onChanged does nothing; it is registered with the view and removed in
        // onDestroyView.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }

        };
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Attached last so that results delivered to showAttachments find the adapter already in
        // place.
        if (presenter != null) presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Unregistered before super.onDestroyView so the adapter keeps no observer from a
            // destroyed view.
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.unregisterForContextMenu(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (R.id.btn_left_text == viewId) {
            close();
        }
    }

    @Override
    public void showAttachments(List<EntityBase> attachments) {
        // Before onViewCreated the adapter is null, and results arriving then are dropped.
        if (adapter != null) {
            adapter.setData(attachments);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                // The back button and title are set here; taps on the left text button are handled
                // in onClick.
                actionbar.setBackButton(0);
                actionbar.hideRightFlipper();
                actionbar.setTitle(getString(R.string.Attachments));
            }
        };
    }

    protected void close() {
        ActivityUtils.finishActivity(getActivity());
    }

    private Transaction getTransaction() {
        Transaction transaction = null;
        // Returns null when there are no arguments, the key is absent or the unwrapped object is
        // null. The presenter then never fetches and the list stays empty.
        if (getArguments() != null && getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = Parcels.unwrap(getArguments().getParcelable("arg_binder_transaction"));
            if (vo != null) {
                transaction = vo.toEntity();
            }
        }
        return transaction;
    }
}
