/*
 * Maps binder ids to stable notification ids through one preferences file, which holds each
 * binder's id and the next free id. The inbox lines per notification id are kept only in memory,
 * so they are lost with the process. All methods are static synchronized, so id allocation and
 * line updates from different threads do not interleave.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One notification id per binder, kept in preferences so a later push for the same binder
 * updates (and cancelBinderNotification removes) the same notification, and the message lines
 * shown in each binder's inbox notification.
 */
class BinderNotificationIds {
    private static final String PREFS_NAME = "binder_notification_ids";
    private static final String KEY_NEXT_ID = "next_id";
    /**
     * Binder ids start here, below the time-based ids of the simple notifications.
     */
    private static final int FIRST_ID = 1000;
    /**
     * An inbox notification shows at most this many lines.
     */
    private static final int MAX_INBOX_LINES = 5;

    private static final SparseArray<List<String>> inboxLines = new SparseArray<>();

    /**
     * Returns the id recorded for the binder, recording a new one the first time.
     */
    static synchronized int getNotificationId(Context context, String binderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a binder that has no id yet.
        int id = prefs.getInt(binderId, -1);
        if (id == -1) {
            // The first binder gets 1000 and next_id becomes 1001; the second binder gets 1001.
            // The id and the counter are written in one edit, so they change together. apply
            // writes to disk asynchronously, but later reads in this process already see the new
            // values.
            id = prefs.getInt(KEY_NEXT_ID, FIRST_ID);
            prefs.edit().putInt(binderId, id).putInt(KEY_NEXT_ID, id + 1).apply();
        }
        return id;
    }

    /**
     * -1 when no id was ever recorded for the binder.
     */
    static synchronized int findNotificationId(Context context, String binderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(binderId, -1);
    }

    /**
     * Appends the message to the notification's lines, keeping the newest ones: as many as are
     * unread (all of them, up to the maximum, when the count is unknown, 0). The last element is
     * the newest.
     */
    static synchronized List<String> updateInboxLines(int notificationId, String message, int unreadCount) {
        List<String> lines = inboxLines.get(notificationId);
        if (lines == null) {
            lines = new ArrayList<>();
            inboxLines.put(notificationId, lines);
        }
        lines.add(message);
        // Example: with unread 3 and three stored lines, adding makes four, and the oldest is
        // dropped to keep three. An unread count of 0 or less, or above 5, caps the lines at 5.
        int max = unreadCount > 0 ? Math.min(unreadCount, MAX_INBOX_LINES) : MAX_INBOX_LINES;
        while (lines.size() > max) {
            lines.remove(0);
        }
        // A copy is returned, so the caller cannot change the stored lines.
        return new ArrayList<>(lines);
    }
}
