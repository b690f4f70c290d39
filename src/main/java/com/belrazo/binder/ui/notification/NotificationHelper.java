/*
 * Turns incoming push intents into Android system notifications and launcher-badge updates.
 * preProcessMXNotification filters an intent by a marker extra, by the binder currently open and
 * by the logged-in user. handleIncomingMessage stamps foreground state onto the intent and hands
 * it to dispatchNotification, which picks a presentation from the action_loc_key extra while
 * buildMessageText supplies the localized body. Notifications are assembled by createBaseBuilder,
 * createFeedBuilder or createBinderBuilder and posted by showNotification or notifyBuilder, both
 * of which fold the KEY_VIBRATE preference and the device's vibrate and sound modes into the
 * notification defaults. Per-binder ids and inbox lines come from BinderNotificationIds, so a
 * binder's messages keep updating one notification.
 */
package com.belrazo.binder.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.MainThreadPoster;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.DirectReplyActivity;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.base.LocalizedContext;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.SipAddressParser;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor below means it is never instantiated;
 * callers use the class name directly.
 */
public class NotificationHelper {

    private final static String TAG = NotificationHelper.class.getSimpleName();

    private NotificationHelper() {
    }

    public static void init() {

    }

    /**
     * Returns true and does nothing else when action_loc_key is anything other than "MIA". For
     * "MIA" it queues NotificationActions.handleMeetInvitation, adds a sound extra and returns
     * false. getExtras() is dereferenced without a null check, so the intent must carry extras;
     * the one caller in this file only gets here after reading "MIA" from those extras.
     */
    private static boolean checkMeetInvited(final Context context, final Intent intent) {
        String action_loc_key = intent.getExtras().getString("action_loc_key");
        if (!"MIA".equals(action_loc_key)) {
            Log.d(TAG, "checkMeetInvitedMessage not a MIA notification");
            return true;
        }

        // The Runnable captures this same intent object, which is modified below after the post
        // call, so the handler and the extra written next share one instance.
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                NotificationActions.handleMeetInvitation(context, intent);
            }
        });

        String ringtoneUri = "android.resource://" + context.getPackageName() + "/"
                + com.belrazo.binder.R.raw.meetcalling;
        intent.putExtra("com_belrazo_sdk_alert_sound", ringtoneUri);

        return false;
    }

    /**
     * Checks whether the incoming notification is addressed to the user who is
     * currently logged in.
     */
    private static boolean isForCurrentUser(Intent intent) {
        // check if the logged-in user ID matches the sending one
        String user_id = intent.getStringExtra("user_id");
        // A missing or empty user_id extra is treated as a match, so pushes that carry no user id
        // always pass this check.
        if (!TextUtils.isEmpty(user_id)) {
            // The in-memory user id can be empty before local data has been read; reloading first
            // keeps a valid push from being rejected only because nothing is loaded yet.
            if (TextUtils.isEmpty(BinderAppDelegate.getUserId())) {
                // Reload the user id if it is not loaded yet.
                BinderAppDelegate.readUserIdFromLocal(BinderAppDelegate.getContext());
            }
            // If the id is still empty after the reload, equals fails and the push is rejected.
            // Example: extra "u1" against stored "u2" returns false, as does "u1" against an empty
            // stored id.
            if (!user_id.equals(BinderAppDelegate.getUserId())) {
                Log.w(TAG, "Get message didn't belong to current logged in user.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the push has a non-empty action_loc_key and is not addressed to the
     * binder currently open: board_id empty, no current binder, or a different board id. A null
     * intent, missing extras or an empty action_loc_key all return false whatever the board.
     */
    private static boolean isForOtherBoard(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle data = intent.getExtras();
        if (null == data) {
            return false;
        }
        String action_loc_key = data.getString("action_loc_key");
        // Reads board_id through the intent rather than through the Bundle fetched above; both see
        // the same extras.
        String board_id = intent.getStringExtra("board_id");
        if (!TextUtils.isEmpty(action_loc_key)) {
            Board binder = BinderAppDelegate.getInstance().getCurrentBinder();
            // Example: action "BIA" with board "b1" while "b2" is open returns true; the same push
            // while "b1" is open returns false.
            if (TextUtils.isEmpty(board_id) || binder == null || !TextUtils
                    .equals(board_id, binder.getBoardId())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Recognises a push only by the presence of a string extra under the marker key read below.
     * The value itself is not examined, so an empty string still passes; a missing key or a
     * non-string value yields null and fails.
     */
    private static boolean isBelrazoMessage(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "isBelrazoMessage, intent is null");
            return false;
        }
        Bundle data = intent.getExtras();
        if (data == null) {
            Log.d(TAG, "isBelrazoMessage, no extras");
            return false;
        }
        // Logs the whole extras Bundle, including every key and value the push carried.
        Log.d(TAG, "isBelrazoMessage extras=" + data);

        String is_belrazo = data.getString("belrazo", null);
        if (is_belrazo == null) {
            Log.d(TAG, "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + is_belrazo);
            return false;
        }
        return true;
    }

    /**
     * Runs the three filters in a fixed order and returns true only when every one passes, logging
     * which one stopped the push. Because of the board filter, a push that has no action_loc_key,
     * or that targets the binder currently open, returns false here.
     */
    public static boolean preProcessMXNotification(Intent intent) {
        Log.d(TAG, "preProcessMXNotification called.");
        //Check if a Valid Belrazo Notification
        if (!isBelrazoMessage(intent)) {
            Log.d(TAG, "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }
        if (!isForOtherBoard(intent)) {
            Log.d(TAG, "preProcessMXNotification, not a valid Belrazo Notification");
            return false;
        }

        // Check if it is for current user
        if (!isForCurrentUser(intent)) {
            Log.d(TAG, "preProcessMXNotification, not a my Belrazo Notification");
            return false;
        }
        return true;
    }

    /**
     * Entry point for one received push. The user check runs only when from_gcm is true, so
     * callers passing false skip it and reach dispatch directly. A null intent is logged and
     * ignored.
     */
    public static void handleIncomingMessage(Context context, Intent intent, boolean from_gcm) {
        if (intent == null) {
            Log.e(TAG, "handleIncomingMessage, intent is null!!!");
            return;
        }
        // check if for current loggin in user
        if (from_gcm && !isForCurrentUser(intent)) {
            return;
        }

        Log.d(TAG, "handleIncomingMessage() - received " + intent.getExtras());

        // The app counts as active only when ActivityUtils reports it is not in the background and
        // AppLifecycleRegistry does not report background or locked; either one alone turns the
        // flag to false.
        boolean is_app_active = !ActivityUtils.isAppInBackground(context);
        if (is_app_active) {
            AppLifecycleRegistry app_lifecycle = AppLifecycleRegistry.getInstance(context);
            if (app_lifecycle.isInBackgroundOrLocked()) {
                // app go to background or lock mode
                is_app_active = false;
            }
        }
        // These extras are written before dispatch because createBaseBuilder copies every extra of
        // this intent into the notification's PendingIntent, so the activity opened from such a
        // notification can read them. The binder and feed builders do not copy them.
        intent.putExtra("isAppActive", is_app_active);
        // put this one in order to distinguish this intent is
        // notification intent, when redirect the intent to activity
        intent.putExtra("is_notification", true);

        // May be null; every comparison below puts the literal first, so a null key simply matches
        // nothing.
        String action_loc_key = intent.getStringExtra("action_loc_key");

        /**
         * if it is current binder and the app is in foreground, don't send system
         * notification
         */
        String board_id = intent.getStringExtra("board_id");
        Board binder = BinderAppDelegate.getInstance().getCurrentBinder();
        // The system notification is suppressed only when the push names the open binder and the
        // registry reports foreground. Example: board "b1" open and in the foreground shows
        // nothing; the same push with the app backgrounded, or for board "b2", is dispatched.
        if (TextUtils.isEmpty(board_id) || binder == null || !TextUtils
                .equals(board_id, binder.getBoardId()) || !AppLifecycleRegistry.getInstance(context).isForeground()) {
            dispatchNotification(context, intent, action_loc_key);
        }
        // Badge updates apply only to pushes without an action_loc_key, and run whether or not a
        // notification was posted above.
        if (TextUtils.isEmpty(action_loc_key)) {
            updateAppBadge(context, intent);
        }
    }

    /**
     * Update the application badge
     */
    private static void updateAppBadge(Context context, Intent data) {
        // The badge arrives as a string extra. "0" clears the count, "5" applies 5. A non-numeric
        // value, or a non-string extra that getStringExtra returns as null, makes Integer.valueOf
        // throw NumberFormatException, which is caught and printed, leaving the badge as it was.
        if (data != null && data.hasExtra("badge")) {
            String badge = data.getStringExtra("badge");
            try {
                int n = Integer.valueOf(badge);
                if (n == 0) {
                    ShortcutBadger.removeCount(context);
                } else {
                    ShortcutBadger.applyCount(context, n);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Build the notification and display
     */
    private static void dispatchNotification(Context context, Intent intent, String action_loc_key) {

        // Default title shared by every branch that does not take its title from arg1 or a board
        // name.
        String title = context.getString(R.string.mx_notification_title);

        // Can be null when there is no body extra and the key has no message template, or its
        // conditions are not met.
        String message = buildMessageText(context, intent);

        // Each branch is selected by exact action_loc_key; keys that match no list reach the final
        // else, which needs a board_id to show anything.
        if ("MIA".equals(action_loc_key)) {
            // In this branch and the "ACA" branch below the notification is posted only when the
            // registry does not report foreground.
            if (!AppLifecycleRegistry.getInstance(context).isForeground())
                // Show the message if the the app is on stop/background state, only
            {
                String session_key = intent.getStringExtra("session_key");
                // The session_key extra doubles as the notification id so a later push for the
                // same session replaces the earlier one. Integer.parseInt throws
                // NumberFormatException for null or non-numeric text, and the clock is used
                // instead; the cast keeps the low 32 bits, so 4294967396 ms becomes 100.
                int id = 0;
                try {
                    id = Integer.parseInt(session_key);
                } catch (NumberFormatException e) {
                    id = (int) System.currentTimeMillis();
                }
                showNotificationWithId(context, title, message, id, intent);
            }
            // Called whether or not a notification was shown above, so the queued handler runs in
            // the foreground too; its boolean result is not used here.
            checkMeetInvited(context, intent);
        } else if ("ACA".equals(action_loc_key)) {
            if (!AppLifecycleRegistry.getInstance(context).isForeground())
                // Show the message if the the app is on stop/background state, only
            {
                String request = intent.getStringExtra("request");
                if (!StringUtils.isEmpty(request)) {
                    try {
                        JSONObject json = new JSONObject(request);
                        if (json != null) {
                            JSONObject objectRequest = json.getJSONObject("object");
                            if (objectRequest != null) {
                                JSONObject userObject = objectRequest.getJSONObject("user");
                                if (userObject != null) {
                                    JSONArray callLogArray = userObject
                                            .getJSONArray("call_logs");
                                    if (callLogArray != null && callLogArray.length() > 0) {
                                        JSONObject callLogObject = callLogArray.getJSONObject(0);
                                        if (callLogObject != null) {
                                            int session_key = callLogObject.getInt("sequence");

                                            String status = callLogObject.getString("status");
                                            // While the call is initialized or ringing the
                                            // notification is shown with the meetcalling sound;
                                            // any other status cancels the notification with that
                                            // sequence, removing the ringing alert posted by an
                                            // earlier push.
                                            if ("CALL_STATUS_INITIALIZED".equals(status)
                                                    || "CALL_STATUS_RINGING".equals(status)) {
                                                String ringtoneUri = "android.resource://"
                                                        + context.getPackageName() + "/"
                                                        + R.raw.meetcalling;

                                                showNotification(context, title, message,
                                                        Uri.parse(ringtoneUri), session_key,
                                                        intent);

                                            } else {
                                                NotificationManager notificationManager = (NotificationManager) context
                                                        .getSystemService(
                                                                Context.NOTIFICATION_SERVICE);
                                                notificationManager.cancel(session_key);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("BIA".equals(action_loc_key) ||
                "CIA".equals(action_loc_key) ||
                "CDA".equals(action_loc_key) ||
                "MVA".equals(action_loc_key) ||
                "MHA".equals(action_loc_key) ||
                "MDA".equals(action_loc_key) ||
                "MAA".equals(action_loc_key) ||
                "MCA".equals(action_loc_key) ||
                "MUA".equals(action_loc_key)) {
            // For these keys the arg1 extra becomes the title when present as a string; absent, or
            // a non-string extra that reads back as null, falls back to the default title.
            String arg1 = hasArg1(intent) ? intent.getStringExtra("arg1") : null;
            if (arg1 == null) {
                arg1 = title;
            }
            showSimpleNotification(context, arg1, message, intent);
        } else if ("GIA".equals(action_loc_key) ||
                "TRMA".equals(action_loc_key) ||
                "FRMA".equals(action_loc_key) ||
                "PMA".equals(action_loc_key)) {
            // These keys always use the default title and an id from the clock, so each push adds
            // a separate notification.
            showSimpleNotification(context, title, message, intent);
        } else {
            // Every remaining key needs a board_id; without one nothing is posted for it.
            String binder_id = intent.getStringExtra("board_id");
            if (!TextUtils.isEmpty(binder_id)) {
                if ("GMA".equals(action_loc_key)) {
                    // "GMA" shows only a fixed branded line, not the built message, and passes the
                    // default title in the binder-name slot, so that title appears as the content
                    // title.
                    int notification_id = BinderNotificationIds.getNotificationId(context, binder_id);
                    String unreadCount = intent.getStringExtra("board_feed_unread_count");
                    int numberOfUnreadMessages = 1;
                    if (unreadCount != null) {
                        // Integer.parseInt has no catch here, so a non-numeric unread count throws
                        // out of this method; a missing extra leaves the count at 1. The same
                        // holds in the two branches below.
                        numberOfUnreadMessages = Integer.parseInt(unreadCount);
                    }
                    showBinderNotification(context, notification_id, binder_id, title, null,
                            numberOfUnreadMessages);
                } else if ("FASA".equals(action_loc_key) ||
                        "FCRA".equals(action_loc_key) ||
                        "FASA".equals(action_loc_key) ||
                        "FRMA".equals(action_loc_key) ||
                        "FCPA".equals(action_loc_key) ||
                        "FRPA".equals(action_loc_key) ||
                        "FTDA".equals(action_loc_key) ||
                        "TCRA".equals(action_loc_key) ||
                        "TUPA".equals(action_loc_key) ||
                        "TDLA".equals(action_loc_key) ||
                        "TASA".equals(action_loc_key) ||
                        "TDDA".equals(action_loc_key) ||
                        "TCPA".equals(action_loc_key) ||
                        "TCMA".equals(action_loc_key) ||
                        "TATA".equals(action_loc_key) ||
                        "TRMA".equals(action_loc_key) ||
                        "TRPA".equals(action_loc_key) ||
                        "TDAA".equals(action_loc_key) ||
                        "PPA".equals(action_loc_key) ||
                        "FRA".equals(action_loc_key) ||
                        "FAA".equals(action_loc_key) ||
                        "FRAA".equals(action_loc_key) ||
                        "FPA".equals(action_loc_key) ||
                        "FCA".equals(action_loc_key) ||
                        "FDDA".equals(action_loc_key) ||
                        "FDAA".equals(action_loc_key) ||
                        "BCA".equals(action_loc_key) ||
                        "BPA".equals(action_loc_key) ||
                        "PAA".equals(action_loc_key) ||
                        "PA".equals(action_loc_key) ||
                        "SAA".equals(action_loc_key) ||
                        "SDA".equals(action_loc_key) ||
                        "SCA".equals(action_loc_key) ||
                        "PCA".equals(action_loc_key) ||
                        "BEA".equals(action_loc_key)) {
                    // Feed keys append the message to this binder's inbox lines and pass
                    // feed_sequence through, which switches showFeedInboxNotification to the feed
                    // builder when it is non-empty.
                    int notification_id = BinderNotificationIds.getNotificationId(context, binder_id);
                    String unreadCount = intent.getStringExtra("board_feed_unread_count");
                    int numberOfUnreadMessages = 1;
                    if (unreadCount != null) {
                        numberOfUnreadMessages = Integer.parseInt(unreadCount);
                    }
                    List<String> inbox_list = BinderNotificationIds
                            .updateInboxLines(notification_id, message, numberOfUnreadMessages);
                    String binderName = intent.getStringExtra("board_name");
                    String feed_seq = intent.getStringExtra("feed_sequence");
                    showFeedInboxNotification(context, notification_id, binder_id, binderName, null,
                            inbox_list, numberOfUnreadMessages, feed_seq);
                } else if (StringUtils.isEmpty(action_loc_key) || !StringUtils.isEmpty(message)) {
                    // for normal text message
                    int notification_id = BinderNotificationIds.getNotificationId(context, binder_id);
                    String unreadCount = intent.getStringExtra("board_feed_unread_count");
                    int numberOfUnreadMessages = 1;
                    if (unreadCount != null) {
                        numberOfUnreadMessages = Integer.parseInt(unreadCount);
                    }
                    List<String> inbox_list = BinderNotificationIds
                            .updateInboxLines(notification_id, message, numberOfUnreadMessages);
                    String binderName = intent.getStringExtra("board_name");
                    // Passes no feed sequence, so the notification opens the binder itself and
                    // offers the inline reply action.
                    showBinderInboxNotification(context, notification_id, binder_id, binderName,
                            null, inbox_list, numberOfUnreadMessages);
                }
            }
        }
    }

    /**
     * Checks only presence; the value may still be a non-string and read back as null.
     */
    private static boolean hasArg1(Intent intent) {
        return intent != null && intent.hasExtra("arg1");
    }

    /**
     * Public wrapper so other classes get the same text that dispatchNotification shows.
     */
    public static String getMessageText(Context context, Intent intent) {
        return buildMessageText(context, intent);
    }

    /**
     * Build the message including the content introducing what happens
     */
    @SuppressWarnings("all")
    private static String buildMessageText(Context inContext, Intent intent) {
        // A non-empty "body" extra always wins. Otherwise action_loc_key selects a string resource
        // formatted with arg1 to arg4 through LocalizedContext. Each key appears in only one
        // branch across all the separate if-chains below, so at most one assignment happens, and
        // an unlisted key returns null.
        String message = null;
        String arg1, arg2, arg3, arg4;
        LocalizedContext context = new LocalizedContext(inContext, null);
        if (intent == null) {
            return message;
        }
        // Example: body "Hi" with key "BIA" returns "Hi" without reading any arg extras.
        message = intent.getStringExtra("body");
        if (TextUtils.isEmpty(message)) {

            String action_loc_key = intent.getStringExtra("action_loc_key");
            // Reset so that an empty, non-null body is not returned when no key matches; the
            // result is then null rather than "".
            message = null;

            if ("GIA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.Msg_Team_Invitation, arg1, arg2);

            } else if ("MIA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.MIM, arg1);
            } else if ("MAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.MAM, arg1, arg2, arg3);
            } else if ("MCA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.MCM, arg2);
            } else if ("MDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.MDM, arg1, arg2, arg3);
            } else if ("MUA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.MUM, arg2, arg3);
            } else if ("MVA".equals(action_loc_key) || "MHA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.MVM, arg1, arg2, arg3);
            } else if ("SFA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.SFM, arg1);
            } else if ("SAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SAM, arg1, arg2);
            } else if ("SHA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SHM, arg2);
            } else if ("SSA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SSM, arg1, arg2);
            } else if ("SCA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SCM, arg2);
            } else if ("SDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SDM, arg1, arg2);
            } else if ("SEA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SEM, arg1, arg2);
            } else if ("SGA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.SGM, arg1);
            }

            // The caller name falls back in two steps: the arg1 extra, then the number parsed from
            // the request's SIP address, then the localized Unknown string, so the call text
            // always has a name.
            if ("ACA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                if (StringUtils.isEmpty(arg1)) {
                    // if there is not arg1, then try to get from request
                    arg1 = getNameFromSipAddress(intent);
                }
                if (StringUtils.isEmpty(arg1)) {
                    arg1 = context.getString(R.string.Unknown);
                }
                message = context.getString(R.string.Call_from, arg1);
            }

            if ("BEA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BEM, arg1);
            }

            // Several keys in this chain share templates with the F-prefixed keys further down
            // (FCRM, FASM, FCPM, FRMM, FRPM, FDAM), so both families produce the same text for the
            // same arguments.
            if ("TCRA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FCRM, arg1);
            } else if ("TUPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.TUPM, arg1, arg3);
            } else if ("TDLA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.TDLM, arg1, arg3);
            } else if ("TASA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FASM, arg1);
            } else if ("TDDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.TDDM, arg1, arg3);
            } else if ("TCPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FCPM, arg1);
            } else if ("TCMA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.TCMM, arg1, arg3);
            } else if ("TATA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.TATM, arg1);
            } else if ("TRMA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FRMM, arg2);
            } else if ("TRPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FRPM, arg1);
            } else if ("TDAA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                arg4 = intent.getStringExtra("arg4");
                // The due-date text is produced only when arg4 parses as a date; otherwise message
                // stays null for this key, even though the date itself is not formatted into it.
                Date due_date = DateTimeUtils.parseDateTime(arg4);
                if (due_date != null) {
                    message = context.getString(R.string.FDAM, arg2);
                }
            }

            if ("BIA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BIM, arg1);
            }

            if ("BDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BDM, arg1, arg2);
            }

            if ("BJA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BJM, arg1, arg2);
            }

            if ("BLA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BLM, arg1, arg2);
            }

            if ("CIA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.CIM, arg1);
            }

            if ("BCA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BCM, arg1, arg2);
            }

            if ("BAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BAM, arg1);
            }

            if ("BFA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BFM, arg1);
            }

            if ("BFDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BFDM, arg1, arg2);
            }

            if ("BPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BPM, arg1);
            }

            if ("BVA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BVM, arg1);
            }

            if ("BMA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.BMM, arg1);
            }

            if ("BNA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.BNM, arg1);
            }

            if ("PA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.PM, arg1);
            }

            if ("PDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.PDM, arg1, arg2);
            }

            if ("PCA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.PCM, arg1, arg2);
            }

            if ("PAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.PAM, arg1);
            }

            if ("TIA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.TIM, arg1);
            }

            if ("TAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.TAM, arg1);
            }

            if ("CJA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.CJM, arg1);
            }

            if ("CLA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.CLM, arg1);
            }

            if ("CDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.CDM, arg1);
            }

            if ("LSA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.LSM, arg1);
            }

            if ("PPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.PPM, arg1, arg2);
            } else if ("FRA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FRM, arg1, arg2);
            } else if ("FRAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                // "FRAA" reuses the BAM template, the same one the "BAA" key uses.
                message = context.getString(R.string.BAM, arg1);
            } else if ("FAA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.FAM, arg1);
            } else if ("FPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.FPM, arg1);
            } else if ("FCA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                message = context.getString(R.string.FCM, arg1);
            } else if ("FDDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg3 = intent.getStringExtra("arg3");
                message = context.getString(R.string.FDDM, arg1, arg3);
            } else if ("FDAA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                arg4 = intent.getStringExtra("arg4");
                Date due_date = DateTimeUtils.parseDateTime(arg4);
                // Same rule as "TDAA": no parsable arg4, no message.
                if (due_date != null) {
                    message = context.getString(R.string.FDAM, arg2);
                }
            }

            if ("FCRA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FCRM, arg1);
            } else if ("FASA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FASM, arg1);
            } else if ("FRMA".equals(action_loc_key)) {
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FRMM, arg2);
            } else if ("FCPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FCPM, arg1);
            } else if ("FRPA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FRPM, arg1);
            } else if ("FTDA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.FTDM, arg1);
            }

            if ("PMA".equals(action_loc_key)) {
                // Uses a fixed template with no arguments.
                message = context.getString(R.string.PMM);
            }

            if ("MRA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                // Only arg2 is formatted; arg1 is read but not passed.
                message = context.getString(com.belrazo.binder.R.string.MRM, arg2);
            }

            if ("BOA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context
                        .getString(com.belrazo.binder.R.string.x_made_you_the_owner_of_x, arg1,
                                arg2);
            }

            if ("TRAA".equals(action_loc_key)) {
                message = context.getString(com.belrazo.binder.R.string.TRAM);
            }

            if ("TRSA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.TRSM, arg1, arg2);
            }

            if ("TRUA".equals(action_loc_key)) {
                arg1 = intent.getStringExtra("arg1");
                arg2 = intent.getStringExtra("arg2");
                message = context.getString(R.string.TRUM, arg2);
            }

            if ("TREA".equals(action_loc_key)) {
                // Here the string resource is named the same as the key itself.
                message = context.getString(com.belrazo.binder.R.string.TREA);
            }
        }

        return message;
    }

    /**
     * Reads the caller's number from the SIP address of the first call log in the request.
     */
    private static String getNameFromSipAddress(Intent intent) {
        // Returns "" when anything along the path is absent: no request extra, a JSON key missing
        // (JSONException caught and printed), an empty call_logs array, or an empty SIP address.
        // The sole caller in this file treats "" as empty and falls back to the Unknown string.
        String name = "";
        String request = intent.getStringExtra("request");
        // Logs the raw request JSON at info level.
        Log.i(TAG, "getNameFromSipAddress: request={}", request);
        if (!StringUtils.isEmpty(request)) {
            try {
                JSONObject json = new JSONObject(request);
                if (json != null) {
                    JSONObject objectRequest = json.getJSONObject("object");
                    if (objectRequest != null) {
                        JSONObject userObject = objectRequest.getJSONObject("user");
                        if (userObject != null) {
                            JSONArray callLogArray = userObject.getJSONArray("call_logs");
                            if (callLogArray != null && callLogArray.length() > 0) {
                                // Only the first call log is consulted, matching the "ACA" branch
                                // of dispatchNotification, which reads its sequence and status
                                // from the same entry.
                                JSONObject callLogObject = callLogArray.getJSONObject(0);
                                if (callLogObject != null) {
                                    JSONObject peerObject = callLogObject.getJSONObject("peer");
                                    if (peerObject != null) {
                                        String sipAddress    = peerObject.getString("sip_address");
                                        if (!StringUtils.isEmpty(sipAddress)) {
                                            // The primary part is preferred; the secondary part is
                                            // used only when the primary is empty, and "" is
                                            // returned when both are empty.
                                            SipAddressParser.SipAddressParts parts= SipAddressParser.parse(sipAddress);
                                            String        num  = parts.primary;
                                            if (!StringUtils.isEmpty(num)) {
                                                return num;
                                            }
                                            num = parts.secondary;
                                            if (!StringUtils.isEmpty(num)) {
                                                return num;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }
    /************************************Binder/Todo******************************************/
    /**
     * Clear binder specific notifications
     */
    public static void cancelBinderNotification(String binderId) {
        // Uses the lookup that returns -1 when this binder has no recorded id, so cancelling a
        // binder that never notified does nothing. Runs on the application context from
        // BinderAppDelegate, so it needs no caller context.
        int notificationId = BinderNotificationIds.findNotificationId(BinderAppDelegate.getContext(), binderId);
        if (notificationId == -1) {
            return; //not found
        }
        NotificationManager notificationManager = (NotificationManager) BinderAppDelegate
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Shared builder for the generic alerts: small icon, primary colour, auto-cancel and green
     * light blinking 1000 ms on and 1000 ms off. Tapping opens IntegrationActivity carrying the
     * push's extras.
     */
    private static NotificationCompat.Builder createBaseBuilder(Context context, int id, Intent intent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(com.belrazo.binder.R.drawable.mx_notification_small_icon)
                .setColor(ContextCompat.getColor(context, com.belrazo.binder.R.color.mxColorPrimary))
                .setAutoCancel(true)
                .setLights(Color.GREEN, 1000, 1000);
        // create intent and redirect it to IntegrationActivity
        Intent notificationIntent = new Intent(context, IntegrationActivity.class);
        // Set before copying the push extras, so an auto_launch extra in the push would overwrite
        // this false.
        notificationIntent.putExtra("auto_launch", false);
        if (intent != null) {
            notificationIntent.putExtras(intent); // pass the intent along
        }

        // The notification id is also the request code. With FLAG_UPDATE_CURRENT, two
        // notifications sharing an id share one PendingIntent whose extras are replaced by the
        // latest, while different ids get separate PendingIntents because extras do not count
        // toward Intent equality.
        PendingIntent pintent = PendingIntent
                .getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pintent);

        return mBuilder;
    }

    private static void showSimpleNotification(Context context, String title, String message,
            Intent intent) {
        // No custom sound, so the device defaults apply, and the id comes from the clock.
        showNotificationWithSound(context, title, message, null, intent);
    }

    private static void showNotificationWithSound(Context context, String title, String message,
            Uri ringtoneUri, Intent intent) {
        // Two calls within the same millisecond get the same id, and the second notification
        // replaces the first.
        int id = (int) System.currentTimeMillis();
        showNotification(context, title, message, ringtoneUri, id, intent);
    }

    private static void showNotificationWithId(Context context, String title, String message,
            int id, Intent intent) {
        showNotification(context, title, message, null, id, intent);
    }

    /**
     * Posts one BigTextStyle notification, so long messages expand in full. A non-null ringtoneUri
     * replaces the default sound. Calling again with the same id replaces the earlier notification
     * instead of adding one.
     */
    private static void showNotification(Context context, String title, String message,
            Uri ringtoneUri, int id, Intent intent) {
        NotificationCompat.Builder mBuilder = createBaseBuilder(context, id, intent);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        Notification notification = mBuilder.build();
        // Missing preference reads as true, so vibration is on until the user turns it off.
        boolean appVibrateSetting = PrefUtils.getBoolean("KEY_VIBRATE", true);
        // First check for the app vibrate mode.
        if (KeyboardUtils.isVibrateMode(context) && appVibrateSetting) {
            if (ringtoneUri == null) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.sound = ringtoneUri;
            }
        }
        // Then check the system setting of sound
        if (KeyboardUtils.isSoundMode(context)) {
            if (ringtoneUri == null) {
                // get the default sound from system.
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = ringtoneUri;
            }

            // In sound mode vibration is added on top whenever the preference allows it,
            // regardless of the vibrate-mode check.
            if (appVibrateSetting) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Shows a fixed branded line instead of the message text, with the reply action from
     * createBinderBuilder; no ticker or expanded style is set.
     */
    private static void showBinderNotification(Context context, int notificationId,
            String binderId, String binderName, Bitmap binderChatBitmap,
            int numberOfUnreadMessages) {
        NotificationCompat.Builder builder = createBinderBuilder(context, notificationId, binderId, binderName, null,
                binderChatBitmap);
        builder.setContentText(BinderAppDelegate.getBrandedString(R.string.you_ve_got_a_new_message));
        notifyBuilder(builder, notificationId, context);
    }

    /**
     * Passes a null feed sequence, which makes showFeedInboxNotification use the binder builder
     * with its reply action.
     */
    private static void showBinderInboxNotification(Context context, int notificationId,
            String binderId, String binderName, Bitmap binderChatBitmap, List<String> inboxList,
            int unreadMessageCount) {
        showFeedInboxNotification(context, notificationId, binderId, binderName, binderChatBitmap,
                inboxList, unreadMessageCount, null);
    }

    /**
     * inboxList must hold at least one line: every branch below reads an element, and get on an
     * empty list throws IndexOutOfBoundsException. The last element is treated as the latest line.
     */
    private static void showFeedInboxNotification(Context context, int notificationId,
            String binderId, String binderName, Bitmap binderChatBitmap, List<String> inboxList,
            int unreadMessageCount, String feedSequence) {

        String tickerMsg = null;
        if (inboxList.size() > 0) {
            tickerMsg = inboxList.get(inboxList.size() - 1); //latest
        }
        NotificationCompat.Builder builder;
        // A non-empty feed sequence selects the feed builder, which opens the specific feed entry
        // and has no reply action; otherwise the binder builder is used.
        if (TextUtils.isEmpty(feedSequence)) {
            builder = createBinderBuilder(context, notificationId, binderId, binderName, tickerMsg,
                    binderChatBitmap);
        } else {
            builder = createFeedBuilder(context, notificationId, binderId, binderName, tickerMsg,
                    binderChatBitmap, feedSequence);
        }

        // A count of 0 gets a "[*] " prefix and the full inbox; above 1 gets "[n] " plus the inbox
        // and an overflow summary; 1 or a negative count shows element 0 plainly.
        if (unreadMessageCount == 0) {
            builder.setContentText("[*] " + inboxList.get(inboxList.size() - 1));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(binderName);
            // Iterates from the end so the newest line is listed first in the expanded view.
            ListIterator<String> it = inboxList.listIterator(inboxList.size());
            while (it.hasPrevious()) {
                inboxStyle.addLine(it.previous());
            }
            builder.setStyle(inboxStyle);
        } else if (unreadMessageCount > 1) {
            builder.setContentText("[" + unreadMessageCount + "] " + inboxList.get(inboxList.size() - 1));
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(binderName);
            ListIterator<String> it = inboxList.listIterator(inboxList.size());
            while (it.hasPrevious()) {
                inboxStyle.addLine(it.previous());
            }
            //calculate how many unread messages are not shown in the list
            int remain = unreadMessageCount - inboxList.size();
            if (remain > 0) {
                inboxStyle.setSummaryText("+" + remain);
            }
            builder.setStyle(inboxStyle);
        } else {
            //single message
            builder.setContentText(inboxList.get(0));
        }

        notifyBuilder(builder, notificationId, context);
    }

    /**
     * The notification id doubles as the request code for both PendingIntents; they target
     * different activities, so they do not replace each other.
     */
    private static NotificationCompat.Builder createBinderBuilder(Context context, int requestCode,
            String sourceSessionId, String binderName, String tickerMessage,
            Bitmap binderChatBitmap) {
        // A message notification takes an inline reply, which DirectReplyActivity posts to the
        // binder.
        Intent reply = new Intent(context, DirectReplyActivity.class);
        // DirectReplyActivity gets the binder id under "binder_id"; the reply text arrives through
        // RemoteInput under "key_text_reply", so the receiving side must read that same key.
        reply.putExtra("binder_id", sourceSessionId);
        PendingIntent replyIntent = PendingIntent
                .getActivity(context, requestCode, reply, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput replyInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(context.getString(R.string.Reply)).build();
        // Starts from the feed builder with no feed sequence, so tapping the body opens the binder
        // while the added action accepts a typed reply.
        return createFeedBuilder(context, requestCode, sourceSessionId, binderName, tickerMessage,
                binderChatBitmap, null).addAction(new NotificationCompat.Action.Builder(
                R.drawable.mx_notification_small_icon, context.getString(R.string.Reply), replyIntent)
                .addRemoteInput(replyInput).build());
    }

    /**
     * Unlike createBaseBuilder, the content intent carries only binder_id, auto_launch and an
     * optional feed_sequence, not the push's extras, so isAppActive and is_notification do not
     * reach the activity from these notifications.
     */
    private static NotificationCompat.Builder createFeedBuilder(Context context, int requestCode,
            String sourceSessionId, String binderName, String tickerMessage,
            Bitmap binderChatBitmap, String feedSequence) {
        // create intent that opens the binder in IntegrationActivity
        Intent intent = new Intent(context, IntegrationActivity.class);
        intent.putExtra("binder_id", sourceSessionId);
        intent.putExtra("auto_launch", false);
        // An empty or null sequence is left out entirely rather than stored as an empty extra.
        if (!TextUtils.isEmpty(feedSequence)) {
            intent.putExtra("feed_sequence", feedSequence);
        }

        PendingIntent pintent = PendingIntent
                .getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(com.belrazo.binder.R.drawable.mx_notification_small_icon);

        // Organisation branding overrides the primary colour when a value is stored.
        String colorString = BinderAppDelegate.getInstance()
                .readOrgBranding("PREF_KEY_BRANDING_COLOR");
        if (TextUtils.isEmpty(colorString)) {
            builder.setColor(ContextCompat.getColor(context, com.belrazo.binder.R.color.mxColorPrimary));
        } else {
            // The stored colour must be a decimal integer string; a hex form such as "#FF0000"
            // makes Integer.parseInt throw NumberFormatException, which nothing here catches.
            builder.setColor(Integer.parseInt(colorString));
        }

        builder.setContentIntent(pintent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        // A null ticker leaves the builder's ticker unset rather than setting an empty one.
        if (tickerMessage != null) {
            builder.setTicker(tickerMessage);
        }
        if (binderChatBitmap != null) {
            builder.setLargeIcon(binderChatBitmap);
        }

        builder.setLights(Color.GREEN, 1000, 1000);
        // Also used for the "GMA" path, where the caller passes the default notification title in
        // this slot.
        builder.setContentTitle(binderName);
        return builder;
    }

    /**
     * Same sound and vibration rules as showNotification but without a custom sound, so the device
     * defaults always apply. requestCode is the notification id, so a binder's later messages
     * replace its earlier notification instead of stacking.
     */
    private static void notifyBuilder(NotificationCompat.Builder builder, int requestCode, Context context) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification not = builder.build();
        boolean appVibrateSetting = PrefUtils.getBoolean("KEY_VIBRATE", true);
        // First check for the app vibrate mode.
        if (KeyboardUtils.isVibrateMode(context) && appVibrateSetting) {
            not.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // Then check the system setting of sound
        if (KeyboardUtils.isSoundMode(context)) {
            // In sound mode the default sound is always added, and vibration too whenever the
            // preference allows, even outside vibrate mode.
            not.defaults |= Notification.DEFAULT_SOUND;
            if (appVibrateSetting) {
                not.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        notificationManager.notify(requestCode, not);
    }
}
