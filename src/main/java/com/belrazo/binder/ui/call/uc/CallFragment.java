/*
 * Drives the in-call screen for one call on top of AbsMeetFragment. onCreate takes the call from
 * the fragment arguments, or else from a CallToMeetPresenter session held by CallManager, and
 * wraps that session in a MeetControlPresenter. onViewCreated chooses between a loading indicator
 * and the call control view, then attaches the presenter. State changes arrive through
 * onConnectionStateChanged, which sets status text, calls finish2, toggles ringback and enables
 * buttons and the keypad. onResume and updateTimer each post message 1004 to uiHandler one second
 * ahead, and updateTimer posts it again on every run that has a call.
 */
package com.belrazo.binder.ui.call.uc;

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
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.call.CallToMeetPresenter;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.sdk2.meet.model.CallType;
import com.belrazo.util.Log;

import java.util.List;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = CallFragment.class.getSimpleName();

    /**
     * May stay null when neither the arguments nor the session supply a call; isUcCall treats a
     * null call as a UC call.
     */
    private Call call;
    /**
     * Number passed in the arguments, shown as the callee name when there is no call object.
     */
    private String peerNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized app delegate the activity is finished before CallManager is read
        // or a presenter is built, so meetPresenter stays unset on this path; later methods check
        // it for null. The isFinishing test avoids finishing twice.
        if (!BinderAppDelegate.isInitialized() && !getActivity().isFinishing()) {
            getActivity().finish();
            return;
        }

        call = getCallFromArguments();
        peerNumber = getPeerNumberFromArguments();
        Log.i(TAG, "onCreate: mCall={}", call);

        CallSession session = CallManager.getInstance().getCallSession();
        // The argument call takes priority; the session's call is used only when no "call_item"
        // was passed and the session is a CallToMeetPresenter.
        if (call == null && session instanceof CallToMeetPresenter) {
            call = ((CallToMeetPresenter)session).getCall();
        }

        // Wraps whatever session CallManager holds at this moment, which may be null.
        meetPresenter = new MeetControlPresenter(session);
        meetPresenter.start(null);

        // Auto-join is turned on only on a first creation, not when recreated from saved state,
        // and only while the session is active and auto-join is enabled.
        if (savedInstanceState == null && meetPresenter.isSessionActive()) {
            if (meetPresenter.isAutoJoinEnabled()) {
                meetPresenter.setAutoJoin(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<MeetRoster> participants = MeetManager.getInstance().getRosters();
        // More than two rosters, or not being in a call, shows the loading indicator. For example,
        // three participants give the loader, and two participants in a call give the call
        // controls.
        if ((participants != null && participants.size() > 2) || !MeetManager.getInstance().isInCall()) {
           super.showLoadingIndicator();
        } else {
            FragmentManager fm = super.getChildManager();
            Fragment fragment = FragmentUtils.findFragmentById(fm, R.id.meet_control_container);
            if (fragment == null) { // No any fragments on controller view, show call control view.
                showCallView();
                // The keypad is shown and enabled only when the call view is added here;
                // onConnectionStateChanged sets it again from each new state.
                keypadButton.setVisibility(View.VISIBLE);
                keypadButton.setEnabled(true);
            }
        }

        if (meetPresenter != null) {
            // Attaching happens after the view exists, so the presenter can reach the status and
            // button views.
            meetPresenter.attachView(this);
            // The callee: the call's peer, else the number dialed.
            meetPresenter.setNameAndAvatar(call != null ? call.getDisplayName() : peerNumber, null);
        }
    }

    @Override
    public void onDtmf(String s) {
        if (meetPresenter != null) {
            // Digits are dropped when no presenter was built.
            meetPresenter.sendDtmf(s);
        }
    }

    /**
     * Tone playback and keypad closing need no work on this screen.
     */
    @Override
    public void onPlayTone(int tone, int durationMs) {
    }

    @Override
    public void onKeypadClosed() {
    }

    @Override
    public void onResume() {
        // Restarts the duration tick only for a connected call. connectedTime comes from the
        // call's start time, so the display counts from the call start rather than from this
        // resume.
        if (uiHandler != null && call != null && call.getStatus() == CallState.CONNECTED) {
            connectedTime = call.getStartTime();
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    protected void finishMeet() {
        // The screen is closed only when MeetManager reports no call; otherwise it stays open.
        if (!MeetManager.getInstance().isInCall()) {
            closeMeetScreen();
        }
    }

    @Override
    protected void onConnectionStateChanged(CallState status) {
        Log.i(TAG, "updateCallState: state={}", status);

        // A null status skips the switch, but the code after it still runs: ringback stops for UC
        // calls, live chat and call buttons are disabled and the keypad is hidden.
        if (status != null) {
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
            switch (status) {
                case RINGING: {
                    // isUcCall is true when call is null or a UC call. Only those calls get
                    // the ringing, canceled, busy or no-response text.
                    if (statusView != null && isUcCall()) {
                        statusView.setText(R.string.Ringing);
                    }
                    break;
                }
                case INITIALIZED:
                    break;
                // Each terminal state here calls finish2 with 2000L, except the failed UC path,
                // which passes 0L from the alert's cancel callback.
                case CANCELED:
                    if (statusView != null && isUcCall()) {
                        statusView.setText(R.string.UC_Call_canceled);
                    }
                    finish2(0, 2000L);
                    break;
                // The failure text is set for every call type; UC calls then wait for the alert to
                // be dismissed before finishing, and other calls finish directly.
                case FAILED:
                    if (statusView != null) {
                        statusView.setText(R.string.Call_failed);
                    }
                    if (isUcCall()) {
                        MXAlertDialog.showMessageAlert(
                                BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(
                                        R.string.Unable_to_make_the_call_Please_try_again_later),
                                new MXAlertDialog.AlertListener() {
                                    @Override
                                    public void onCancel() {
                                        finish2(0, 0L);
                                    }
                                });
                    } else {
                        finish2(0, 2000L);
                    }
                    break;
                case DECLINED:
                    if (statusView != null && isUcCall()) {
                        statusView.setText(R.string.Call_busy);
                    }
                    // Unlike isUcCall, this check needs a non-null call, so a declined call with
                    // no call object is not ended through the presenter.
                    if (call != null && call.isUc() && meetPresenter != null) {
                        meetPresenter.endCall();
                    }
                    finish2(0, 2000L);
                    break;
                case NO_ANSWER:
                    if (statusView != null && isUcCall()) {
                        statusView.setText(R.string.No_Response);
                    }
                    finish2(0, 2000L);
                    break;
                case ENDED:
                    if (statusView != null) {
                        statusView.setText(R.string.UC_Call_ended);
                    }
                    // Only phone-type calls with no active meet are ended through the presenter.
                    if (call != null && call.getType() == CallType.PHONE && !meetActive && meetPresenter != null) {
                        meetPresenter.endCall();
                    }
                    finish2(0, 2000L);
                    break;
                default:
                    // States this switch does not list, such as CONNECTED, fall through to the
                    // base class.
                    super.onConnectionStateChanged(status);
            }
        }

        // Ringback plays only while a UC call is ringing; every other state, null included, stops
        // it.
        if (isUcCall()) {
            if (status == CallState.RINGING) {
                startRingback();
            } else {
                stopRingback();
            }
        }

        // Live chat needs a connected state. The call buttons also need call type UC, and here a
        // null call does not count as UC.
        boolean connected = (status == CallState.CONNECTED);
        super.setLiveChatEnabled(connected);
        boolean isUC = (call != null && call.getType() == CallType.UC);
        super.updateCallButtons(connected && isUC);

        if (keypadButton != null) {
            keypadButton.setVisibility(status == CallState.CONNECTED ? View.VISIBLE : View.GONE);
            keypadButton.setEnabled(connected);
        }
    }

    @Override
    protected void updateTimer() {
        // With no call the tick is not posted again, so the duration updates stop.
        if (call == null) {
            Log.w(TAG, "updateCallDuration: no call object");
        } else {
            // connectedTime of 0 means no start time is known. For example, a call that started
            // 125000 ms ago gives 125 seconds, which formatElapsedTime shows as "02:05".
            if (connectedTime > 0 && call.getStatus() == CallState.CONNECTED) {
                if (durationView != null) {
                    durationView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / 1000));
                    durationView.setVisibility(View.VISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
            } else {
                if (durationView != null) {
                    durationView.setVisibility(View.GONE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
            }
            // Posts the next tick one second ahead whatever the state, as long as a call exists.
            if (uiHandler != null) {
                Message msg = uiHandler.obtainMessage(1004, 1004, 0);
                uiHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    private Call getCallFromArguments() {
        // Returns null when the fragment has no arguments or no "call_item" entry.
        return (getArguments() == null) ? null : (Call) getArguments().getParcelable("call_item");
    }

    private String getPeerNumberFromArguments() {
        return (getArguments() == null) ? null : getArguments().getString("call_peer_number");
    }

    private boolean isUcCall() {
        // A missing call counts as UC, so status texts and ringback apply when the call type is
        // unknown.
        return (call == null || call.isUc());
    }
}
