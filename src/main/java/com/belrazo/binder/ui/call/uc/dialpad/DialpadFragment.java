/*
 * Builds a number in an EditText from the key buttons. On the call button, it either returns the
 * number to the activity that asked for a result or starts a PBX call through MeetManager. A
 * successful call stores the session in CallManager, opens the live-call screen with the number as
 * call_peer_number, and then finishes the dial pad's activity.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * The dial pad of the calls tab. "contact_number" fills the number in. Started for a result
 * (request 121) Call hands the number back as "selected_contact_number"; otherwise it calls the
 * number over the PBX and opens the call screen.
 */
public class DialpadFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    /**
     * The layout must contain every one of these ids, each a TextView whose text is the character
     * it adds.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_pound};

    private EditText numberView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        numberView = (EditText) rootView.findViewById(R.id.et_number);
        for (int id : KEYS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_call).setOnClickListener(this);
        // A prefilled number only sets the text; nothing is dialed until the call button is
        // pressed.
        if (getArguments() != null && getArguments().getString("contact_number") != null) {
            numberView.setText(getArguments().getString("contact_number"));
        }
        return rootView;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_delete) {
            // Removes only the last character; on an empty field the button does nothing.
            int length = numberView.getText().length();
            if (length > 0) {
                numberView.getText().delete(length - 1, length);
            }
        } else if (id == R.id.btn_call) {
            // Surrounding spaces are trimmed, so a field of only spaces counts as empty and
            // nothing happens.
            call(numberView.getText().toString().trim());
        } else {
            // Every other click is taken as a key, and the key's own label is what gets appended.
            numberView.append(((android.widget.TextView) v).getText());
        }
    }

    private void call(final String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // A non-null calling activity means the screen was started for a result, so the number is
        // returned instead of dialed.
        if (getActivity().getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", number);
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
            return;
        }
        // The progress shown here is hidden on both outcomes of the call request.
        showProgress();
        MeetManager.getInstance().startPBXCall(null, number, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                hideProgress();
                // The session goes to CallManager here; the live-call screen is given only the
                // peer number.
                CallManager.getInstance().setCallSession(callSession);
                Context context = getActivity();
                // If the fragment was detached while the call was being set up, the session is
                // still stored but no screen opens.
                if (context != null) {
                    Bundle arg = new Bundle();
                    arg.putString("call_peer_number", number);
                    ActivityNavigator.navigateToLiveCall(context, null, arg);
                    ActivityUtils.finishActivity(getActivity());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                // Every failure shows the same call-failed dialog; the error code and message are
                // not shown.
                ActivityUtils.showCallFailedDialog(getActivity());
            }
        });
    }
}
