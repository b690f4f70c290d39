/*
 * Shows one transaction's details on the shared flow details screen. It supplies a
 * TransactionDetailsPresenter and a TransactionDetailsViewHolder header. Each time the flow is
 * shown, it subscribes to transaction changes and loads steps. The presenter's step and
 * transaction callbacks then redraw the header's steps or status. Tapping the attachment area
 * opens TransactionAttachmentsFragment, passing the transaction as a parceled BinderTransactionVO.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class TransactionDetailsFragment extends AbsFlowDetailsFragment implements TransactionDetailsContract.TransactionDetailsView {
    public static final String TAG = TransactionDetailsFragment.class.getSimpleName();

    public TransactionDetailsFragment() {
        super();
    }

    /**
     * Delegates so that subclasses can override createPresenter and still return the typed
     * presenter.
     */
    protected FlowPresenter2 createPresenter2() {
        return createPresenter();
    }

    protected TransactionDetailsContract.TransactionDetailsPresenter createPresenter() {
        return new TransactionDetailsContract.TransactionDetailsPresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        return createDetailsViewHolder();
    }

    protected TransactionDetailsViewHolder createDetailsViewHolder() {
        // Inflated against the list for layout parameters but not attached; the base class places
        // the holder.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_transaction_details, recyclerView, false);
        // Passed as the action listener, so taps on the attachment area call onAttachmentClick.
        TransactionDetailsViewHolder holder = new TransactionDetailsViewHolder(getContext(), view, this);
        // The step buttons report to the host app's chat controller, looked up in onCreate.
        holder.chatController = chatController;
        return holder;
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void onActionBarConfigured() {
        // The title is set only when there is a transaction with a non-empty title; otherwise the
        // bar keeps its current title.
        if (baseObject == null) {
            Log.w(TAG, "updateTitle: base object not initialized!");
        } else if (actionBarView != null && !TextUtils.isEmpty(((Transaction) baseObject).getTitle())) {
            actionBarView.setTitle(((Transaction) baseObject).getTitle());
        }
    }

    @Override
    public void showFlow(Flow flow) {
        super.showFlow(flow);

        // Runs on every showFlow call, after the base class has shown the flow.
        if (presenter != null) {
            ((TransactionDetailsContract.TransactionDetailsPresenter) presenter).subscribeTransactions();
            ((TransactionDetailsContract.TransactionDetailsPresenter) presenter).loadDetails();
        }
    }

    @Override
    public void onStepsAdded(List<Transaction.Step> addedArray) {
        // Each step callback ignores the changed list and rebuilds every step view from the
        // transaction.
        if (todoViewHolder != null) {
            ((TransactionDetailsViewHolder) todoViewHolder).updateSteps();
        }
    }

    @Override
    public void onStepsUpdated(List updatedArray) {
        if (todoViewHolder != null) {
            ((TransactionDetailsViewHolder) todoViewHolder).updateSteps();
        }
    }

    @Override
    public void onStepsDeleted(List<Transaction.Step> deletedArray) {
        if (todoViewHolder != null) {
            ((TransactionDetailsViewHolder) todoViewHolder).updateSteps();
        }
    }

    @Override
    public void onTransactionChanged() {
        // After the fragment is detached getActivity is null, and the status is not redrawn.
        if (getActivity() != null) {
            if (todoViewHolder != null) {
                ((TransactionDetailsViewHolder) todoViewHolder).updateStatus();
            }
        }
    }

    @Override
    public void onAttachmentClick() {
        TransactionAttachmentsFragment fragment = new TransactionAttachmentsFragment();
        // Sets this fragment as the target, with request code 256.
        fragment.setTargetFragment(this, 256);

        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.fromEntity((Transaction) baseObject);
        // The key must match the one TransactionAttachmentsFragment reads in getTransaction.
        args.putParcelable("arg_binder_transaction", Parcels.wrap(vo));
        ActivityUtils.showFragment(this.getActivity(), fragment, args, true, TransactionAttachmentsFragment.TAG);

    }
}
