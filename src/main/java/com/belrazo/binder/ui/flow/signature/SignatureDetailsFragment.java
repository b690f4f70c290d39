/*
 * Shows one signature file inside a flow and lets the user sign it, decline it with a reason, or
 * delete it. The base class gets its presenter and details holder through onCreatePresenter and
 * onCreateDetailsHolder, which return a SignatureDetailsPresenter and a SignatureViewHolder whose
 * sign and decline callbacks come back to this fragment. Declining opens DeclineReasonFragment for
 * a result under request code 125, and onActivityResult hands the typed reason to the presenter.
 * Deleting runs from the context menu through a confirmation dialog tagged delete_file_dlg to the
 * presenter. When the binder is not writable, the input box is kept hidden.
 */
package com.belrazo.binder.ui.flow.signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.files.signature.DeclineReasonFragment;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class SignatureDetailsFragment extends AbsFlowDetailsFragment implements SignatureDetailsView, SignatureViewHolder.SignatureFlowListener {
    public static final String TAG = SignatureDetailsFragment.class.getSimpleName();

    /**
     * Creator display name captured by onDecline and used later in the file-deleted message; it
     * stays null until a decline has been started from this fragment instance.
     */
    private String fileName;

    /**
     * Factory hook called by the base class; it delegates to createPresenter, which returns the
     * narrower type, so overriding createPresenter is enough.
     */
    protected FlowPresenter2 onCreatePresenter() {
        return createPresenter();
    }

    protected TodoViewHolder onCreateDetailsHolder() {
        return createDetailsHolder();
    }

    @Override
    public void onSign(View sender) {
        // When the network check fails, nothing happens and no message is shown.
        if (KeyboardUtils.isNetworkConnected(getContext())) {
            ActivityNavigator.navigateToSignAtFile(getContext(), flowBinder, (SignatureFile) baseObject, false);
        }
    }

    @Override
    public void onDecline(View sender) {
        if (KeyboardUtils.isNetworkConnected(getContext())) {
            // Stored before the decline result comes back so that a later file-deleted error can
            // name the file.
            fileName = NameUtils.getDisplayName(((SignatureFile)baseObject).getCreator2());
            // Copying the arguments gives the started fragment the same arguments plus the two
            // extras, without changing this fragment's own Bundle.
            Bundle bundle = new Bundle(getArguments());
            // The cast needs the SignatureFile instance to be Parcelable; otherwise a
            // ClassCastException is thrown here.
            bundle.putParcelable("KEY_SIGN_FILE", (Parcelable) baseObject);
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.fromEntity(flowBinder);
            // Parcels.wrap turns the value object into a Parcelable for the Bundle; the receiver
            // has to unwrap it with Parcels.unwrap.
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            // Request code 125 must match the check in onActivityResult, or the decline reason is
            // never delivered.
            ActivityUtils.startFragmentForResult(getActivity(), SignatureDetailsFragment.this,
                    125, ActivityNavigator.getActivityClass(8), DeclineReasonFragment.class.getName(), bundle);
        }
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added only for a writable binder; the group 20 and item 1002 used here are
        // what onContextItemSelected and handleContextItem match on.
        if (isWritable()) {
            // Only the creator may delete the file, and not while it has status 30.
            if (((SignatureFile)baseObject).getStatus2() != 30 && ((SignatureFile) baseObject).getCreator2().isMyself()) {
                menu.add(20, 1002, 0, getString(R.string.Delete));
            }
        }
    }

    @Override
    public void showFileDeletedError() {
        Log.i(TAG, "showFileWasDeletedError");
        // The message uses fileName captured by onDecline, and dismissing the alert does nothing.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK, new MXAlertDialog.AlertListener() {
            @Override
            public void onCancel() { }
        });
    }

    @Override
    public void showGenericError() {
        Log.i(TAG, "showGenericError");
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    protected SignatureDetailsPresenter createPresenter() {
        return new SignatureDetailsPresenter();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Binds the holder once the view exists so that it shows the current file.
        refreshDetails();
    }

    protected SignatureViewHolder createDetailsHolder() {
        View container = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_signature_details, recyclerView, false);
        // This fragment is passed for both listener arguments, so the holder's callbacks reach
        // onSign and onDecline here.
        SignatureViewHolder holder = new SignatureViewHolder(getContext(), container, this, this);
        // The base object is shown only for a writable binder, and the waiting-to-sign button is
        // always hidden on this screen.
        holder.setShowBaseObject(isWritable());
        holder.setShowWaitingToSignBtn(false);
        return holder;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 125 is handled here; a cancelled result is ignored, and every other code goes
        // to the base class.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                // The reason is passed to the presenter as it arrives, even if the extra is
                // missing and it is null.
                String reason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    ((SignatureDetailsPresenter) presenter).declineSignature(reason);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void refreshDetails() {
        // The holder may not exist yet when a presenter update arrives, in which case the refresh
        // is skipped.
        if (todoViewHolder != null) {
            ((SignatureViewHolder)todoViewHolder).bindContent();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group check leaves items from other groups to the base class; super is called in
        // both cases and its result is returned.
        if (item.getGroupId() == 20) {
            handleContextItem(item);
        }

        return super.onContextItemSelected(item);
    }

    private void handleContextItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                showDeleteDialog();
                break;
        }
    }

    @Override
    protected void updateInputBoxVisibility() {
        // A read-only binder always hides the input box instead of using the base rule.
        if (isWritable()) {
            super.updateInputBoxVisibility();
        } else {
            inputBoxHelper.hide();
        }
    }

    private void showDeleteDialog() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Dlg_title_delete_file);
        builder.setMessage(R.string.Msg_delete_sign_file);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        // The tag delete_file_dlg is what onDialogPositiveClick matches on, and the positive
        // button reports to this fragment.
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_file_dlg".equals(tag)) {
            // The presenter deletes the file shown on this screen.
            if (presenter != null) {
                ((SignatureDetailsPresenter) presenter).deleteSignature(((SignatureFile)baseObject));
            }
        } else {
            super.onDialogPositiveClick(dialog);
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // The input box is hidden again after the base work in both hideProgress and onResume, so
        // a read-only screen shows no input box; the null check covers calls made before the
        // layout exists.
        if (inputBoxLayout != null && !isWritable()) {
            inputBoxLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inputBoxLayout != null && !isWritable()) {
            inputBoxLayout.setVisibility(View.GONE);
        }
    }
}
