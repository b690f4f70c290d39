/*
 * Shows a dialog with one text field, filled from the "description" argument that newInstance
 * stores, so the text survives recreation of the dialog. The listener is set from outside through
 * setListener or setPresenter, which do the same thing. It is not kept in the arguments, so after
 * recreation it stays null until one of them is called again, and OK then does nothing.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belrazo.binder.R;

/**
 * Edits the conversation's description (ChatFragment.showDescriptionEditor). OK hands the text to
 * the chat's presenter, which saves it.
 */
public class DescriptionEditorFragment extends DialogFragment {

    private FeedView listener;

    public static DescriptionEditorFragment newInstance(String description) {
        DescriptionEditorFragment fragment = new DescriptionEditorFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FeedView listener) {
        this.listener = listener;
    }

    /**
     * The presenter again after the chat was re-created
     */
    public void setPresenter(FeedView presenter) {
        this.listener = presenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // Without arguments the field starts empty.
        input.setText(getArguments() != null ? getArguments().getString("description") : null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Add_description)
                .setView(input)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Leading and trailing spaces are trimmed, so a blank entry reaches
                            // the listener as an empty string.
                            listener.updateDescription(input.getText().toString().trim());
                        }
                    }
                })
                .create();
    }
}
