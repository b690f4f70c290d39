/*
 * Keeps at most one calendar event per location string in the device calendar provider.
 * replaceEvent looks up an existing event whose location equals the given string, deletes it by
 * id, then inserts a new event with a 10-minute alert reminder. The location string therefore
 * works as the key linking the caller's data to its calendar entry. Insertion targets the last
 * calendar row the provider returns, or a fixed default id when there are none, and provider
 * errors in the caught cases are logged, not thrown.
 */
package com.belrazo.binder.ui.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;

import com.belrazo.util.Log;

import java.util.TimeZone;

public class CalendarHelper {
    private static final String TAG = CalendarHelper.class.getSimpleName();
    /**
     * Calendar id used when the calendars query returns no rows; nothing in this class changes it.
     */
    private static long defaultCalendarId = 1;
    public final static String[] PROJECTION = new String[] {"_id", "account_name", "calendar_displayName"};

    private CalendarHelper() {
    }

    /**
     * Removing the found event before inserting means repeated calls with the same location
     * replace the previous event instead of adding another beside it. Only the single event the
     * lookup returns is removed, and the insert's boolean result is dropped.
     */
    public static void replaceEvent(Context context, long dtstart, long dtend, String title,
            String description, String eventLocation, String duration) {
        long eventID = getEventIdByLocation(context, eventLocation);
        if (eventID != -1) {
            deleteEvent(context, eventID);
        }
        insertEvent(context, dtstart, dtend, title, description, eventLocation, duration);
    }

    /**
     * Returns the _id of the last row whose EVENT_LOCATION exactly equals location, or -1 when the
     * cursor is null, empty, or lacks an _id column. All columns are requested, so both
     * EVENT_LOCATION and _id are present.
     */
    public static long getEventIdByLocation(Context context, String location) {
        long eventID = -1;
        String selection = CalendarContract.Events.EVENT_LOCATION + " = ?";
        String[] selectionArgs = new String[] {location};
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor == null) {
            Log.e(TAG,
                    "getEventIDByLocation(), query(CalendarContract.Events.CONTENT_URI, ...) returns null");
        } else {
            if (cursor.getCount() > 0) {

                // With several matching events, only the last row in the provider's order is
                // considered.
                cursor.moveToLast();
                String loc = cursor.getString(cursor
                        .getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                if (location.equals(loc)) {
                    int idIdx = cursor.getColumnIndex(CalendarContract.Events._ID);
                    if (idIdx != -1) {
                        eventID = cursor.getLong(idIdx);
                        cursor.close();
                        return eventID;
                    }
                }
            }

            cursor.close();
        }

        return eventID;
    }

    private static boolean insertEvent(Context context, long dtstart, long dtend, String title,
            String description, String eventLocation, String duration) {
        // Starts at the default and is overwritten with the _id of the last calendar row, so with
        // several calendars the event goes into whichever one the provider lists last.
        long calID = defaultCalendarId;
        String CalenderURL = "content://com.android.calendar/calendars";
        Cursor cursor = context.getContentResolver().query(Uri.parse(CalenderURL), null, null,
                null, null);

        if (cursor == null) {
            Log.e(TAG,
                    "getEventIDByLocation(), query(Uri.parse(CalenderURL), ...) returns null");
            return false;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            calID = cursor.getLong(cursor.getColumnIndex("_id"));

        }
        cursor.close();

        TimeZone tz = TimeZone.getDefault();

        String eventUriString = "content://com.android.calendar/events";
        ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.DTSTART, dtstart);
        eventValues.put(CalendarContract.Events.DTEND, dtend);
        eventValues.put(CalendarContract.Events.TITLE, title);
        eventValues.put(CalendarContract.Events.DESCRIPTION, description);
        eventValues.put(CalendarContract.Events.CALENDAR_ID, calID);
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        eventValues.put(CalendarContract.Events.HAS_ALARM, 1);
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
        // The duration argument is stored as the event's recurrence rule (RRULE), next to DTEND
        // and the device's default timezone id.
        eventValues.put(CalendarContract.Events.RRULE, duration);

        Uri newEvent = context.getContentResolver().insert(Uri.parse(eventUriString), eventValues);
        if (newEvent != null) {

            try {
                long id = Long.parseLong(newEvent.getLastPathSegment());
                ContentValues values = new ContentValues();
                values.put("event_id", id);
                // HAS_ALARM is set on the event above so this alert reminder fires 10 minutes
                // before dtstart.
                values.put(CalendarContract.Reminders.MINUTES, 10);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                String reminderUriString = "content://com.android.calendar/reminders";
                context.getContentResolver().insert(Uri.parse(reminderUriString), values);

                return true;
            } catch (SQLiteException e) {
                Log.e(TAG, "addEvent()", e);
            }
        }
        return false;
    }

    /**
     * Deletes by id through the events URI with the id appended; any Throwable is logged, so a
     * failed delete never reaches the caller.
     */
    private static void deleteEvent(Context context, long eventID) {

        Uri deleteUri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, eventID);
        
        try {
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            Log.d(TAG, "Rows deleted: " + rows);
        } catch (Throwable t) {
            Log.e(TAG, "deleteEvent()", t);
        }
    }
    
    public static void deleteEventByLocation(Context context, String locationStr)
    {
        long id = getEventIdByLocation(context, locationStr);
        deleteEvent(context, id);
    }
    
    
}
