/*
 * handleIntent keeps only intents marked as notifications and passes meet invitations to
 * handleMeetInvitation. That method runs its checks in a fixed order, then asks MeetManager for
 * the meet asynchronously and starts the ring when the meet arrives. Everything here is static;
 * the ringing and meet state lives in MeetManager.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingManager;

/**
 * What the app does with a push notification beyond showing it. A meet invitation ("MIA") rings:
 * the meet is fetched and its ring screen shown, unless something already rings, the user is in
 * that meet, or (in another meet) only a "concurrent meet" alert is due.
 */
public final class NotificationActions {

    static final String KEY_ACTION = "action_loc_key";
    static final String KEY_SESSION = "session_key";
    static final String ACTION_MEET_INVITATION = "MIA";

    private NotificationActions() {
    }

    /**
     * Acts on a notification the user opened the app with; returns true when it was one this
     * class handles.
     */
    public static boolean handleIntent(Context context, Intent intent) {
        // Only intents with is_notification set to true are considered; other intents, and null,
        // return false.
        if (intent == null || !intent.getBooleanExtra("is_notification", false)) {
            return false;
        }
        if (ACTION_MEET_INVITATION.equals(intent.getStringExtra(KEY_ACTION))) {
            handleMeetInvitation(context, intent);
            return true;
        }
        return false;
    }

    public static void handleMeetInvitation(Context context, Intent intent) {
        final String sessionKey = intent == null ? null : intent.getStringExtra(KEY_SESSION);
        // With no key, or an invitation for the meet already joined, there is nothing to do.
        if (TextUtils.isEmpty(sessionKey) || MeetManager.isCurrentMeet(sessionKey)) {
            return;
        }
        // This is checked before the ringing state: while in another meet, the invitation goes to
        // checkReceivedCall instead of ringing.
        if (MeetManager.isMeetInProgress()) {
            MeetManager.checkReceivedCall(sessionKey);
            return;
        }
        // A second invitation does not replace a ring already shown.
        if (MeetManager.isAlreadyRinging()) {
            return;
        }
        MeetManager.getInstance().retrieveMeetBinder(sessionKey, false, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board meet) {
                // A null meet ends without ringing, as an error does.
                if (meet != null) {
                    MeetRingManager.getInstance().startRing(meet);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }
}
