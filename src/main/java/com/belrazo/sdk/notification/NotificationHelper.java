package com.belrazo.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.util.Log;

/**
 * This helper class is used to manipulate push notification.
 */
public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Checks if the intent is a valid remote push notification.
     *
     * @param intent The intent when user clicks system notification
     * @return <code>true</code> if the intent is valid push notification. Otherwise return <code>false</code>
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(TAG, "isValidRemoteNotification called.");
        // Fully qualified because the delegate class has the same simple name as this one.
        return com.belrazo.binder.ui.notification.NotificationHelper.preProcessMXNotification(intent);
    }

    /**
     * Gets the notification message text for display.
     *
     * @param context The application's context
     * @param intent  The intent when user clicks system notification
     * @return the message string of the notification
     */
    public static String getNotificationMessageText(Context context, Intent intent) {
        Log.d(TAG, "getNotificationMessageText called.");
        return com.belrazo.binder.ui.notification.NotificationHelper.getMessageText(context, intent);
    }

    /**
     * Gets the type of the valid notification.
     *
     * @param intent The intent when user clicks system notification
     * @return 0 if there is no action key, 200 if the key starts with "M", else 100
     */
    public static int getValidNotificationType(Intent intent) {
        Log.d(TAG, "getValidNotificationType() called.");
        Bundle bundle = intent.getExtras();
        // An intent without extras is not a typed notification, so the result is 0.
        if (bundle == null)
            return 0;
        String locKey = bundle.getString("action_loc_key");
        if (locKey == null)
            return 0;

        // The prefix check is case-sensitive, so "m..." gives 100. An empty key is present but has
        // no "M" prefix, so it also gives 100, not 0.
        return locKey.startsWith("M") ? 200 : 100;
    }
}
