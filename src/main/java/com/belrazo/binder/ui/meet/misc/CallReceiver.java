/*
 * Pauses meet audio while a phone call runs and restores it afterwards. The start callbacks go to
 * startCall(), which saves and leaves VoIP and suspends the meet flags. The end and missed-call
 * callbacks go to endCall(), which restores both only when voipLeft shows that startCall() ran.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.base.PhoneCallReceiver;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {
    private static final String TAG = CallReceiver.class.getSimpleName();

    /**
     * Static, so it is shared by every receiver instance in the process. startCall() sets it and
     * endCall() clears it, so restoring happens at most once per handled start.
     */
    private static boolean voipLeft = false;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        startCall();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        startCall();
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        endCall();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        endCall();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        endCall();
    }

    private void startCall() {
        Log.i(TAG, "callStarted");
        if (MeetManager.getInstance() != null) {
            voipLeft = true;
            MeetManager.logToSession("CallReceiver callStarted");
            MeetManager.getInstance().saveAndLeaveVoip();
            MeetManager.getInstance().suspendMeetFlags();
        }
    }

    private void endCall() {
        Log.i(TAG, "callEnded: isVoipLeft={}", voipLeft);
        // An end event with no prior start, or a second end event, finds voipLeft false and does
        // nothing.
        if (MeetManager.getInstance() != null && voipLeft) {
            voipLeft = false;
            MeetManager.logToSession("CallReceiver callEnded");
            MeetManager.getInstance().restoreVoip();
            MeetManager.getInstance().restoreMeetFlags();
        }
    }
}
