/*
 * A fragment for the screen of a one-to-one call. onCreate takes the meet and peer from the
 * session held by CallSessionManager, falling back to the fragment arguments for the peer, and
 * builds a MeetControlPresenter around that session. onViewCreated shows either a loading
 * indicator or the call view. onResume starts a one-second timer message, and updateTimer re-posts
 * it after each refresh of the elapsed-time label. onConnectionStateChanged turns end states into
 * status text and a delayed finish2, and hands other states to the base class.
 */
package com.belrazo.binder.ui.call.flow;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.MeetControlPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = CallFragment.class.getSimpleName();

    /**
     * Meet of the current call session. It stays null when the app delegate is not initialized or
     * no session exists, and onResume then schedules no timer.
     */
    private Meet meet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the delegate is not initialized, no meet, peer or presenter is set here;
        // onViewCreated guards the presenter and peer with null checks.
        if (BinderAppDelegate.isInitialized()) {
            CallSession callSession = CallSessionManager.getInstance().getCallSession();
            if (callSession != null) {
                meet = callSession.getMeet();
                currentUser = callSession.getPeer();
                if (currentUser == null) {
                    currentUser = getPeerFromArguments();
                }
            }
            // The presenter is built even when callSession is null, so it must cope with a null
            // session.
            meetPresenter = new MeetControlPresenter(callSession);
            meetPresenter.initialize(null);

            // Video is switched on only for a fresh creation, so a fragment recreated from saved
            // state is not forced back to video.
            if (savedInstanceState == null && meetPresenter.isVideoCall() && meetPresenter.hasCamera()) {
                meetPresenter.setVideoOn(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<MeetRoster> rosters = MeetManager.getInstance().getRosters();
        // More than two roster entries, or not being in a call, shows the loading indicator
        // instead of the call view. Looking in the child fragment manager first keeps a second
        // call view from being added when the container already holds a fragment.
        if ((rosters != null && rosters.size() > 2) || !MeetManager.getInstance().isInCall()) {
            super.showLoadingIndicator();
        } else {
            FragmentManager fm =  super.getChildFragmentManager();
            Fragment callFragment = FragmentUtils.findFragmentById(fm, R.id.meet_control_container);
            if (callFragment == null) {
                showCallView();
            }
        }
        if (meetPresenter != null) {
            meetPresenter.onViewCreate(this);
            if (currentUser != null) {
                meetPresenter.setNameAndAvatar(NameUtils.joinName(currentUser.getFirstName(), currentUser.getLastName()), null);
            }
        }
    }

    @Override
    public void onResume() {
        // connectedTime is seeded from the meet's start timestamp so the label counts from the
        // meet start, not from this resume.
        if (uiHandler != null && meet != null) {
            connectedTime = MeetManager.getInstance().getMeetStartedTimestamp();
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void updateTimer() {
        if (isCallMode()) {
            if (connectedTime > 0 && isCallConnected()) {
                // Elapsed whole seconds are formatted as a clock. For example, a connectedTime
                // 65,000 ms before now gives 65 s, shown as "01:05".
                durationView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / 1000));
                durationView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            } else {
                // Until the call is connected, the status label takes the place of the duration.
                durationView.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            if (meetTimeView != null) {
                if (connectedTime > 0 && isCallConnected()) {
                    meetTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / 1000));
                    meetTimeView.setVisibility(View.VISIBLE);
                } else {
                    meetTimeView.setVisibility(View.GONE);
                }
            }
        }
        // The message is re-posted one second later whichever branch ran, so the refresh keeps
        // going while uiHandler exists.
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    protected void finishMeet() {
        // The screen closes only once MeetManager reports no call in progress.
        if (!MeetManager.getInstance().isInCall()) {
            super.closeMeetScreen();
        }
    }

    @Override
    protected void onConnectionStateChanged(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // Skips state changes once the fragment is detached from its activity or is no longer in
        // call mode.
        if (getActivity() == null) {
            return;
        }

        if (!isCallMode()) {
            return;
        }

        // The current user counts as host when the meet's host is the signed-in user; only the
        // host gets the failure alert, ringback and "Calling" text.
        boolean isHost = false;
        if (meet != null) {
            User host = meet.getHost();
            if (host != null && host.isMyself()) {
                isHost = true;
            }
        }

        if (state != null) {
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
            // CANCELED, NO_ANSWER and ENDED show their status and then finish after 2000 ms, so
            // the text stays visible before the screen closes.
            switch (state) {
                case INITIALIZED:
                    // DO nothing currently.
                    break;
                case FAILED:
                    if (statusView != null) {
                        statusView.setText(R.string.Call_failed);
                    }
                    // The host must dismiss an alert, and the screen then finishes at once. Others
                    // see the status and finish through finish2(0, 2000).
                    if (isHost) {
                        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_make_the_call_Please_try_again_later),
                                new MXAlertDialog.AlertListener() {
                                    @Override
                                    public void onCancel() {
                                        CallFragment.this.finish2(0, 0);
                                    }
                                });
                    } else {
                        finish2(0, 2000);
                    }
                    break;
                case CANCELED:
                    if (statusView != null) {
                        statusView.setText(R.string.UC_Call_canceled);
                    }
                    finish2(0, 2000);
                    break;
                case NO_ANSWER:
                    if (statusView != null) {
                        statusView.setText(R.string.No_Response);
                    }
                    finish2(0, 2000);
                    break;
                case ENDED:
                    // Clearing both the local and stored start time makes a later onResume read 0,
                    // so updateTimer hides the duration instead of counting on from the old call.
                    connectedTime = 0;
                    MeetManager.getInstance().setMeetStartedTimestamp(0);
                    if (statusView != null) {
                        statusView.setText(R.string.UC_Call_ended);
                    }
                    finish2(0, 2000);
                    break;
                default:
                    super.onConnectionStateChanged(state);
                    break;
            }
        }

        // Live chat and the call buttons are enabled only in CONNECTED. A null state means no
        // state yet: the host then sees "Calling" and hears ringback until CONNECTED stops it.
        boolean bEnableChat = state == CallState.CONNECTED;
        super.setLiveChatEnabled(bEnableChat);
        if (isHost) {
            if (state == null) {
                statusView.setText(R.string.Calling_);
                startRingback();
            }
            if (bEnableChat) {
                stopRingback();
            }
        }
        super.updateCallButtons(bEnableChat);
    }

    /**
     * Reads the state from the manager's live session rather than the meet field, and gives false
     * when there is no session.
     */
    private boolean isCallConnected() {
        CallSession callSession = CallSessionManager.getInstance().getCallSession();
        return callSession != null && callSession.getCallState() == CallState.CONNECTED;
    }

    private User getPeerFromArguments() {
        // Peer passed under the "call_peer_user" key; null when the fragment has no arguments.
        return getArguments() == null ? null : (User) getArguments().getParcelable("call_peer_user");
    }

}
