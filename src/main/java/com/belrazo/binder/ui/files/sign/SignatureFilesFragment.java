/*
 * Shows a single message screen with a Signature title and a Done action. The message is chosen
 * once in onCreateView from the "key_sign_or_decline" argument, and Done finishes the hosting
 * activity.
 */
package com.belrazo.binder.ui.files.sign;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * What a signer of a private version sees once the signature file closes (PageViewFragment): with
 * "key_sign_or_decline" the answer was sent, otherwise the file was only viewed.
 */
public class SignatureFilesFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        // Missing arguments and a missing key both count as not answered, so the viewed-only
        // message is the default.
        boolean answered = getArguments() != null && getArguments().getBoolean("key_sign_or_decline", false);
        ((TextView) rootView.findViewById(R.id.tv_message)).setText(answered ? R.string.Msg_Sign_Response_Sent
                : R.string.Msg_Sign_File_Viewed);
        return rootView;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // A new listener is built on each call. The left switcher is hidden and the right text
        // carries Done, so Done is the only exit the bar offers.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Signature);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Done);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the right text button reacts, and it closes the whole activity rather than just
        // this fragment.
        if (v.getId() == R.id.btn_right_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
