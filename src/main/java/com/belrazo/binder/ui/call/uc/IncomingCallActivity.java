/*
 * Full-screen ringing screen for one incoming call, shown over the lock screen. onCreate reads the
 * call from the intent, records it as CallManager's ringing call, cancels its notification,
 * prepares a looping ringtone, fills in the caller name and avatar, and starts a CallPresenterImpl
 * bound to this view. The ringtone plays between onResume and onPause, and onDestroy clears the
 * ringing call, detaches the presenter and frees the player. Accepting joins the call through
 * MeetManager and hands the session to CallManager before opening the live-call screen. Rejecting
 * goes through the presenter, and states past ringing close the screen.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, CallView {
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    private CallPresenter presenter;
    private FancyButton declineButton;
    private FancyButton acceptButton;
    private TextView callerNameView;
    private RoundedImageView avatarView;
    private TextView statusView;
    private TextView declineLabel;
    private MediaPlayer ringtonePlayer;
    private Call currentCall;

    public static Intent createIntent(Context context, Call call) {
        // NEW_TASK lets the intent be started from a non-activity context such as the application
        // context; the call extra is left out when the call is null.
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(17));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the screen over the lock screen, dismisses the keyguard and turns the display on
        // for the ring.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_call_ringing);

        currentCall = getIntent().getParcelableExtra("call_item");
        // Recorded before any other setup so CallManager reports this call as ringing until
        // onDestroy clears it.
        CallManager.getInstance().setLastRingCall(currentCall);
        cancelIncomingNotification();
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        // Looping makes the tone repeat until it is paused or released.
        ringtonePlayer.setLooping(true);

        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        statusView = (TextView) findViewById(R.id.tv_status);
        // The decline button is dialpad_floating_action_button and the accept button is its "2"
        // variant; onClick maps these ids.
        declineButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button);
        declineButton.setOnClickListener(this);
        acceptButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button2);
        acceptButton.setOnClickListener(this);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        declineLabel = (TextView) findViewById(R.id.tv_decline);

        if (currentCall != null) {
            String peerName = currentCall.getDisplayName();
            if (!TextUtils.isEmpty(peerName)) {
                callerNameView.setText(peerName);
            } else {
                callerNameView.setText(R.string.Unknown);
            }

            // The default avatar stays when the fetch fails.
            avatarView.setImageResource(R.drawable.user_default_avatar);
            currentCall.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoader.loadUserAvatar(avatarView, result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        presenter = new CallPresenterImpl();
        presenter.start(currentCall);
        presenter.attachView(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (currentCall != null) {
            CallState state = currentCall.getStatus();
            Log.i(TAG, "onStart: state={}", state);
            // A call that already ended while the screen was away closes it as soon as it starts
            // again.
            if (state != null && state.isTerminal()) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is kept on only while in the foreground; onPause clears the flag and pauses
        // the tone.
        keepScreenOn();
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseScreenOn();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before it stops, so a late reject error cannot reach this
        // destroyed view.
        CallManager.getInstance().setLastRingCall(null);
        if (presenter != null) {
            presenter.detachView();
            presenter.stop();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialpad_floating_action_button2) {
            acceptCall();
        } else if (id == R.id.dialpad_floating_action_button) {
            rejectCall();
        }
    }

    @Override
    public void showProgress() {
        // do nothing
    }

    @Override
    public void hideProgress() {
        // do nothing
    }

    @Override
    public void showError(String errorMsg) {
        // do nothing
    }

    @Override
    public void onCallStateChanged(CallState state) {
        Log.i(TAG, "onCallStateChanged: status={}", state);
        // CONNECTED and CONNECTING close the screen as well as the terminal states, so only states
        // such as RINGING keep it open.
        if (state == CallState.ENDED ||
                state == CallState.FAILED ||
                state == CallState.CONNECTED ||
                state == CallState.CONNECTING ||
                state == CallState.DECLINED ||
                state == CallState.NO_ANSWER ||
                state == CallState.CANCELED) {
            finish();
        }
    }

    @Override
    public void finishCall() {
        finish();
    }

    private void acceptCall() {
        // check pre-conditions to accept a call
        MeetError err = MeetManager.getInstance().checkMeetPreconditions(null);
        // When a precondition fails, accept does nothing: the screen stays up and the tone keeps
        // playing.
        if (err != null) {
            return;
        }

        MeetManager.getInstance().joinPBXCall(currentCall, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                // Got the call session, let's accept the call
                onCallAccepted(callSession);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A join error closes the screen without rejecting the call.
                finish();
            }

            private void onCallAccepted(CallSession session) {
                // The session is stored before navigating, so CallFragment.onCreate finds it
                // through getCallSession.
                CallManager.getInstance().setCallSession(session);
                //show meet screen
                ActivityNavigator.navigateToLiveCall(IncomingCallActivity.this, currentCall, null);
                finish();
            }
        });
    }

    private void rejectCall() {
        if (presenter != null) {
            presenter.rejectCall();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelIncomingNotification() {
        if (currentCall != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the call id cast to int, which keeps only the low 32 bits of a larger id.
            nm.cancel((int) currentCall.getId());
        }
    }
}
