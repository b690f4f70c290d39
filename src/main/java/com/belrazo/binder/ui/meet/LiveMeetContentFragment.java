/*
 * Hosts the live meet screen. onCreate builds a MeetControlPresenter, or finishes the activity if
 * the app delegate is not initialized. onViewCreated nests a single MeetControlFragment in
 * meet_control_container and attaches this fragment to the presenter as its view. It also checks
 * the microphone and phone-state permission results before passing them to the base fragment.
 */
package com.belrazo.binder.ui.meet;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.MeetControlFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

/**
 * The Fragment for My Live Meet.
 */
public class LiveMeetContentFragment extends AbsMeetFragment {
    private static final String TAG = LiveMeetContentFragment.class.getSimpleName();

    private MeetControlFragment participantControlFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialized, meetPresenter is left unset, so the null check in
        // onViewCreated skips attaching; the isFinishing test avoids calling finish twice.
        if (!BinderAppDelegate.isInitialized() && !this.getActivity().isFinishing()) {
            this.getActivity().finish();
        } else {
            meetPresenter = new MeetControlPresenter();
            // The presenter is created with no view, because the view does not exist yet;
            // onViewCreated attaches this fragment later, so setCameraOn below runs while no view
            // is attached.
            meetPresenter.attachView(null);

            // Only on first creation, and only when recording and screen sharing are both active,
            // is the camera switched on.
            if (savedInstanceState==null && meetPresenter.isRecordingActive() && meetPresenter.isScreenSharing()) {

                    meetPresenter.setCameraOn(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = super.getChildFragmentManager();
        // The child fragment manager restores the control fragment after recreation; reusing it
        // prevents a second control panel in the container.
        participantControlFragment = (MeetControlFragment) FragmentUtils.findFragmentById(fragmentManager, R.id.meet_control_container);
        if (participantControlFragment == null) {
            participantControlFragment = new MeetControlFragment();
            FragmentUtils.addFragmentNoTag(fragmentManager, participantControlFragment, null, R.id.meet_control_container);
        }
        // Set on both new and restored instances, so the fling callback always points at this
        // fragment.
        participantControlFragment.setFlingCallback(this);

        if (meetPresenter != null) {
            meetPresenter.attachView(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 104:
                // Empty results, as from a cancelled request, count as a denial. A grant starts
                // VoIP in the base fragment.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    MXAlertDialog.showAlert(getActivity(),
                            getResources().getString(R.string.You_have_no_privilege_to_use_the_microphone),
                            R.string.OK, null);
                }
                break;

            case 116:
                // Request 116 only logs the outcome; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_PHONE_STATE permission granted.");
                } else {
                    Log.w(TAG, "READ_PHONE_STATE permission denied.");
                }
                break;
        }

        // Runs for every request code, including those not matched above, after the local
        // handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void finishMeet() {
        super.closeMeetScreen();
    }
}
