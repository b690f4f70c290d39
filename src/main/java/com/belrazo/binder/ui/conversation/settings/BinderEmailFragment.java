/*
 * Shows an email address passed in the fragment arguments under "binder_email" and offers two
 * actions on it: opening the contacts app to add it to a new or existing contact as a work email,
 * or copying it to the clipboard with a confirmation toast. The layout is inflated in
 * onCreateView, and onViewCreated fills the text and wires both buttons to this fragment's
 * onClick. Any pending toast is cancelled when the fragment is destroyed.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BinderEmailFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    public BinderEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.binder_email_address, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView binderEmailText = (TextView)view.findViewById(R.id.tv_binder_email);
        binderEmailText.setText(getBinderEmail());

        Button addToContactsButton = (Button)view.findViewById(R.id.btn_add_to_contacts);
        addToContactsButton.setOnClickListener(this);
        Button copyToClipboardButton = (Button)view.findViewById(R.id.btn_copy_to_clipboard);
        copyToClipboardButton.setOnClickListener(this);
    }

    /**
     * Bundle.getString with a default yields "" when the key is absent or mapped to null, so the
     * text view, clipboard and contact intent never receive null.
     */
    private String getBinderEmail() {
        return getArguments() == null ? "" : getArguments().getString("binder_email", "");
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The back button is added only when this screen is not the root of its stack; the right
        // flipper is always hidden.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Email);
                if (isRootView == false) {
                    actionbar.setBackButton(R.string.Back);
                }
                actionbar.hideRightFlipper();
            }
        };
    }

    /**
     * Ids that match no branch are ignored; the btn_left_text branch dismisses the host activity
     * through ActivityUtils.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_to_contacts) {
            addToContacts();
        } else if (id == R.id.btn_copy_to_clipboard){
            ClipboardHelper.copyToClipboard(BinderAppDelegate.getInstance().getApplication(), getBinderEmail());
            ActivityUtils.showToast(getContext(), R.string.Copied_Successfully);
        } else if (id == R.id.btn_left_text){
            ActivityUtils.dismiss(getActivity());
        }
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact or
     * create one; the email extras are added only for a non-empty address, so an empty one opens a
     * blank form. ActivityNotFoundException is caught when no installed app handles the intent,
     * and a failure toast is shown instead of crashing.
     */
    private void addToContacts() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        String email = getBinderEmail();
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ActivityUtils.showToast(getContext(), R.string.Failed);
        }
    }

    /**
     * Cancels any toast from this screen, such as the copy confirmation, so it does not stay
     * visible after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtils.cancelToast();
    }
}
