/*
 * Collects a free-text decline reason in one edit field and hands it back to the calling activity.
 * Cancel closes through finishActivity without any data. Decline finishes with RESULT_OK and the
 * trimmed text under "KEY_DECLINE_REASON", so the caller tells the two apart by the result.
 */
package com.belrazo.binder.ui.files.signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Asks why the user declines to sign a file (request 125 of the files, the page view and the
 * signature flow). The reason comes back as "KEY_DECLINE_REASON".
 */
public class DeclineReasonFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    /**
     * Set in onCreateView and read in onClick, so a Decline click is only handled once the view
     * exists.
     */
    private EditText reasonView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text_input, container, false);
        reasonView = (EditText) rootView.findViewById(R.id.et_details);
        return rootView;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Close_and_decline_to_sign);
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Decline);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left text button is the Cancel back button set up in the action bar.
        if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            Intent data = new Intent();
            // The trimmed text may be empty, and an empty reason still comes back with RESULT_OK.
            data.putExtra("KEY_DECLINE_REASON", reasonView.getText().toString().trim());
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
        }
    }
}
