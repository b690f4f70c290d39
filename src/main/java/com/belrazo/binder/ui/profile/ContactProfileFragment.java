/*
 * Adapts the member profile screen for contacts. Two fragment arguments control it:
 * "show_remove_from_contacts" adds a remove entry, and "show_right_btn_as_normal" switches the
 * action bar between Close on the right and Back on the left. Tapping remove opens a confirmation
 * dialog tagged "remove_contact_confirm_dlg". The positive-click callback matches that tag and
 * asks the presenter to remove the contact.
 */
package com.belrazo.binder.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.widget.ActionBarView;

public class ContactProfileFragment extends MemberProfileFragment2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean shouldShowRemoveButton() {
        // When the arguments Bundle or the key is missing, the result is false, so the remove
        // entry stays hidden.
        return getArguments() != null ? getArguments().getBoolean("show_remove_from_contacts", false) : false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super must run first because it finds the remove view and hides it; before that,
        // setRemoveFromContactsVisibility and the listener setter do nothing while the view is
        // still null.
        super.onViewCreated(view, savedInstanceState);

        if (shouldShowRemoveButton()) {
            setRemoveFromContactsVisibility(View.VISIBLE);
            setRemoveFromContactsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveConfirmDialog();
                }
            });
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // The tag check ignores positive clicks from any other dialog this fragment shows;
        // presenter is null once onDestroy has run.
        if ("remove_contact_confirm_dlg".equals(tag) && presenter != null) {
            presenter.removeContact();
        }
    }

    private void showRemoveConfirmDialog() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setMessage(R.string.do_you_want_to_delete_the_contact);
        // This fragment is passed as the button listener so the dialog result comes back through
        // onDialogPositiveClick.
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        AlertDialogFragment dialog = builder.create();
        super.showDialog(dialog, "remove_contact_confirm_dlg");
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                // When the argument is true, Close on the right replaces Back on the left; both
                // buttons end in goBack through onClick.
                if (shouldShowRightBtnAsNormal()) {
                    actionbar.setRightText(R.string.Close);
                    actionbar.hideLeftSwitcher();
                } else {
                    actionbar.setLeftText(R.string.Back);
                    actionbar.hideRightFlipper();
                }
            }
        };
    }

    private boolean shouldShowRightBtnAsNormal() {
        return getArguments() != null ?
                getArguments().getBoolean("show_right_btn_as_normal", false) : false;
    }
}
