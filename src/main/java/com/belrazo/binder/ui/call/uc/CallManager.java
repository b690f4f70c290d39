/*
 * Process-wide singleton that bridges the SDK call layer and the UI through EventBus. Once
 * registerCallListener has run, it handles added calls by opening the incoming-call screen or
 * posting INCOMING CallEvents. It handles removed calls by posting UPDATE events and raising a
 * missed-call notification for phone calls that were unanswered, declined or canceled. As the
 * listener of the session given to setCallSession, it posts CallSessionEvents for the end and
 * reconnect stages and drops the session when it ends. It also holds the call that is currently
 * ringing, which IncomingCallActivity sets in onCreate and clears in onDestroy.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.sdk2.calls.CallListeners;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CallManager implements CallListeners.CallListener, CallSession.Listener {
    private static final String TAG = CallManager.class.getSimpleName();

    /**
     * Volatile so a read on another thread sees the latest ringing call; it is null when no
     * incoming-call screen is up.
     */
    private volatile Call lastRingCall;
    /**
     * The live session that CallFragment reads in onCreate; it is set to null again in
     * onCallEnded.
     */
    private CallSession callSession;
    private static CallManager instance = null;
    /**
     * Set from outside and reset to 0 when the session ends.
     */
    private int sessionHashCode;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that first loads
     * this class; notifyMissedCall runs its work there.
     */
    private static Handler mainHandler = new Handler();

    /**
     * MEET_STARTED is not posted by this class; the other four types come from the session
     * callbacks.
     */
    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    }

    /**
     * INCOMING marks a newly added call and UPDATE a removed one; CallPresenterImpl acts only on
     * UPDATE.
     */
    public enum CallEventAction {
        INCOMING,
        UPDATE
    }

    /**
     * The session is kept without a getter, so subscribers see only the event type.
     */
    public class CallSessionEvent {
        private CallSession callSession;
        CallEventType eventType;

        public CallSessionEvent(CallSession callSession, CallEventType eventType) {
            this.callSession = callSession;
            this.eventType = eventType;
        }

        public CallEventType getEventType() {
            return eventType;
        }
    }

    public void setSessionHashCode(int sessionHashCode) {
        this.sessionHashCode = sessionHashCode;
    }

    /**
     * Created lazily on first use; the second null check inside the lock keeps two racing threads
     * from each building an instance.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    // make CallManager as singleton
    private CallManager() {
    }

    public Call getLastRingCall() {
        return lastRingCall;
    }

    public void setLastRingCall(Call ringCall) {
        Log.i(TAG, "setLastRingCall: call={}", ringCall);
        lastRingCall = ringCall;
    }

    public CallSession getCallSession() {
        return callSession;
    }

    /**
     * Makes this object the session's listener. Passing null only drops the reference.
     */
    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
        if (this.callSession != null) {
            this.callSession.setListener(this);
        }
    }

    public void registerCallListener() {
        // Registers with the SDK's own CallManager, a different class with the same simple name;
        // onCallsAdded and onCallsRemoved arrive only after this call.
        com.belrazo.sdk2.call.CallManager.getInstance().setListener(this);
    }

    public void unregisterCallListener() {
        com.belrazo.sdk2.call.CallManager.getInstance().setListener(null);
    }

    @Override
    public void onCallStateChanged(CallState newState) {
    }

    @Override
    public void onCallEnded(CallSession session) {
        // The ENDED event is posted first, and then the listener is detached and the session
        // cleared, so the next setCallSession starts from an empty state.
        CallSessionEvent event = new CallSessionEvent(session, CallEventType.ENDED);
        EventBus.getDefault().post(event);
        if (this.callSession != null){
            this.callSession.setListener(null);
            this.callSession = null;
        }
        // end session
        this.sessionHashCode = 0;

    }

    @Override
    public void onCallReconnecting(CallSession session) {
        // Reconnect events are passed on and leave the stored session in place.
        CallSessionEvent event = new CallSessionEvent(session, CallEventType.RECONNECTING);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallReconnected(CallSession session) {
        CallSessionEvent event = new CallSessionEvent(session, CallEventType.RECONNECTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallReconnectFailed(CallSession session) {
        CallSessionEvent event = new CallSessionEvent(session, CallEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }

    public boolean canCallByUc(Contact callee) {
        // True only with a non-null callee, an org SIP setup that is configured, and at least one
        // of the mobile, extension or work numbers non-empty. For example, a contact with only a
        // work number gives true, and one with no numbers gives false.
        if (callee != null
                && MyProfileInteractorImpl.getInstance().hasOrgSip()
                && MyProfileInteractorImpl.getInstance().isSipConfigured()) {
            if (!UrlUtils.isEmpty(callee.getPhoneNumber())
                    || !UrlUtils.isEmpty(callee.getExtensionPhoneNumber())
                    || !UrlUtils.isEmpty(callee.getWorkPhoneNumber())) {
                return true;
            }
        }
        return false;
    }

    public class CallEvent {
        private CallEventAction eventAction;
        private Call call;

        public CallEvent(Call call, CallEventAction eventType) {
            this.call = call;
            this.eventAction = eventType;
        }

        public CallEventAction getEventAction() {
            return eventAction;
        }

        public Call getCall() {
            return call;
        }
    }

    @Override
    public void onCallsAdded(List<Call> calls) {
        if (calls == null || calls.isEmpty()) {
            return;
        }
        for (final Call call : calls) {
            // check if we need to show the incoming call notification.
            int meetNotificationLevel = MyProfileInteractorImpl.getInstance().getCurrentUser().getSessionNotificationLevel();
            Log.i(TAG, "onCallsReceived: meetNotificationLevel={}", meetNotificationLevel);
            if (meetNotificationLevel == 0) {
                ActivityNavigator.navigateToIncomingCall(BinderAppDelegate.getContext(), call, null);
            } else {
                // Having a CallEvent subscriber is taken as the app being open. Otherwise
                // postSticky keeps the latest CallEvent so that a subscriber which registers later
                // with sticky delivery receives it.
                boolean isAppOpened = EventBus.getDefault().hasSubscriberForEvent(CallEvent.class);
                Log.i(TAG, "onCallsReceived: isAppOpened={}", isAppOpened);

                CallEvent event = new CallEvent(call, CallEventAction.INCOMING);
                if (isAppOpened) {
                    EventBus.getDefault().post(event);
                } else {
                    EventBus.getDefault().postSticky(event);
                }
            }
        }
    }

    @Override
    public void onCallsRemoved(List<Call> calls) {
        if (calls == null || calls.isEmpty()) {
            return;
        }

        for (final Call call : calls) {
            // Every removed call produces an UPDATE event and a missed-call check.
            CallEvent event = new CallEvent(call, CallEventAction.UPDATE);
            EventBus.getDefault().post(event);

            notifyMissedCall(call);
        }
    }

    private void notifyMissedCall(final Call call) {
        // The status is read when the runnable runs on mainHandler, not when the call was removed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only phone calls whose status is NO_ANSWER, DECLINED or CANCELED notify; every
                // other case is ignored.
                if (call != null && call.isPhone()) {
                    switch (call.getStatus()) {
                        case NO_ANSWER:
                        case DECLINED:
                        case CANCELED:
                            String peerName = call.getDisplayName();
                            if (!TextUtils.isEmpty(peerName)) {
                                // The id is the current time in milliseconds cast to int, which
                                // keeps the low 32 bits, so each missed call gets its own
                                // notification instead of replacing the last one.
                                showCallNotification(BinderAppDelegate.getContext(), BinderAppDelegate.getFormattedString(
                                        R.string.Missed_call_from, new Object[]{peerName}), null, (int)System.currentTimeMillis());
                            } else {
                                // An empty display name is replaced by the branded "Unknown"
                                // string.
                                showCallNotification(BinderAppDelegate.getContext(), BinderAppDelegate.getFormattedString(
                                        R.string.Missed_call_from, new Object[]{BinderAppDelegate.getBrandedString(R.string.Unknown)}), null, (int)System.currentTimeMillis());
                            }
                            break;
                    }
                }
            }
        });
    }

    private static void showCallNotification(Context mContext, String text, Uri soundUri, int nofifyId) {
        // Every notification shares request code 1000, so all of them use one PendingIntent.
        NotificationCompat.Builder builder = createCallNotificationBuilder(mContext, 1000);
        String title = mContext.getString(R.string.mx_notification_title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(text);

        Notification note = builder.build();

        // Vibration from the first branch needs both the system vibrate setting and the
        // KEY_VIBRATE preference, which defaults to true. When sound is enabled, the pref alone
        // adds vibration, so sound on, system vibrate off, pref true and a null URI give
        // DEFAULT_SOUND with DEFAULT_VIBRATE. With a custom URI the first branch sets the sound
        // instead of vibrating.
        boolean isVibrate = PrefUtils.getBoolean("KEY_VIBRATE", true);
        if (KeyboardUtils.isVibrateEnabled(mContext) && isVibrate) {
            if (soundUri == null) {
                note.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                note.sound = soundUri;
            }
        }
        if (KeyboardUtils.isSoundEnabled(mContext)) {
            if (soundUri == null) {
                note.defaults |= Notification.DEFAULT_SOUND;
            } else {
                note.sound = soundUri;
            }
            if (isVibrate) {
                note.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nofifyId, note);
    }

    private static NotificationCompat.Builder createCallNotificationBuilder(Context mContext, int requestCode) {
        // Auto-cancels when tapped and blinks green at 1000 ms on and 1000 ms off; tapping opens
        // IntegrationActivity with auto_launch set to false.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(ContextCompat.getColor(mContext, R.color.mxColorPrimary)).setAutoCancel(true)
                .setLights(Color.GREEN, 1000, 1000);
        final Intent messageIntent = new Intent(mContext, IntegrationActivity.class);
        messageIntent.putExtra("auto_launch", false);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and replaces its
        // extras.
        PendingIntent intent = PendingIntent.getActivity(mContext, requestCode, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        return builder;
    }
}
