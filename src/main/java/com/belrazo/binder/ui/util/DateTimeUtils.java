/*
 * Turns epoch-millisecond timestamps into display strings and answers calendar questions about
 * them, using the device's default time zone and locale. Most formatters build a DateUtils flag
 * set and pass it, with the application context from BinderAppDelegate, to
 * DateUtils.formatDateTime. The relative formatters test today, tomorrow, yesterday, the past week
 * and the current year in that order, and the first match wins, so that order decides the output.
 * formatTimeOrDate and formatDaysAgo reach formatRelativeDate through formatDateWithWeekday, while
 * formatRelativeDateNoTime and formatRelativeDateTime reach formatRelativeDateFull. No state is
 * kept between calls, and every check against "now" reads the clock again.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Common Date and Time utils
 */
public class DateTimeUtils {

    /**
     * Inserts seconds straight after the minutes of the localized time, since the locale time
     * format carries only hours and minutes. The date uses the locale's medium format.
     */
    public static String formatCurrentDateTime(Context context) {
        // Used only in the fallback branch below, when the locale time format cannot be rewritten
        // as a pattern.
        SimpleDateFormat sdfTime = new SimpleDateFormat(":ss");

        java.text.DateFormat dateDF = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat timeDF = android.text.format.DateFormat.getTimeFormat(context);

        Date date = new Date(System.currentTimeMillis());
        String strTime;
        if (timeDF instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) timeDF;
            // Rewrites the locale pattern so seconds follow the minutes, for example "h:mm a"
            // becomes "h:mm:ss a" and "HH:mm" becomes "HH:mm:ss".
            sdf.applyPattern(sdf.toPattern().replace("mm", "mm:ss"));
            strTime = sdf.format(date);
        } else {
            // When no pattern is available, the seconds are appended after the whole formatted
            // time rather than after the minutes.
            strTime = timeDF.format(date) + sdfTime.format(date);
        }
        // The result is the medium date, one space, then the time with seconds.
        String strDateTime = dateDF.format(date) + " " + strTime;

        return strDateTime;
    }

    /**
     * Shows the time of day using the time-format flag from KeyboardUtils, with numeric dates
     * wherever DateUtils includes a date.
     */
    public static String formatDateTime(long time) {
        int flag = DateUtils.FORMAT_SHOW_TIME;
        flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
        flag |= DateUtils.FORMAT_NUMERIC_DATE;

        return DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(), time, flag);
    }

    /**
     * For today only the time is shown, with no "Today" prefix. Any other day falls through to
     * formatRelativeDate with weekdays enabled, so its today branch is never reached from here.
     */
    public static String formatTimeOrDate(long time) {
        String displayTime;

        if (DateUtils.isToday(time)) {
            int flag = DateUtils.FORMAT_SHOW_TIME;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_NUMERIC_DATE;

            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance()
                    .getApplication(), time, flag);
        } else {
            displayTime = formatDateWithWeekday(time);
        }
        return displayTime;
    }

    public static String formatDateWithWeekday(long time) {
        return formatRelativeDate(time, true);
    }

    /**
     * Checks run in a fixed order. Example: if today is day 100 of the year, day 101 gives
     * "Tomorrow" plus the time, day 99 gives "Yesterday" plus the time, and day 96 (diff -4) gives
     * the weekday and time when containWeekDay is true. With containWeekDay false, day 96 falls to
     * the same-year branch, which shows an abbreviated date and time. Future days after tomorrow
     * also land in the same-year branch. Other years get the numeric date with the year.
     */
    public static String formatRelativeDate(long time, boolean containWeekDay) {
        String displayTime;
        if (DateUtils.isToday(time)) {
            int flag = DateUtils.FORMAT_SHOW_TIME;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = BinderAppDelegate.getBrandedString(R.string.Today) + " " +
                    DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                            time, flag);
        } else if (isTomorrow(time)) {
            int flag = DateUtils.FORMAT_SHOW_TIME;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = BinderAppDelegate.getBrandedString(R.string.Tomorrow) + " " +
                    DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                            time, flag);
        } else if (isYesterday(time)) {
            int flag = DateUtils.FORMAT_SHOW_TIME;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = BinderAppDelegate.getBrandedString(R.string.Yesterday) + " " +
                    DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                            time, flag);
        } else if (isWithinLastWeek(time) && containWeekDay) {
            int flag = DateUtils.FORMAT_SHOW_WEEKDAY;
            flag |= DateUtils.FORMAT_SHOW_TIME;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    time, flag);
        } else if (isSameYear(time)) {
            int flag = DateUtils.FORMAT_ABBREV_ALL;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_SHOW_TIME;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    time, flag);
        } else {
            int flag = DateUtils.FORMAT_ABBREV_ALL;
            flag |= KeyboardUtils.getTimeFormatFlag(BinderAppDelegate.getInstance().getApplication());
            flag |= DateUtils.FORMAT_SHOW_YEAR;
            flag |= DateUtils.FORMAT_SHOW_TIME;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                                                   time, flag);
        }

        return displayTime;
    }

    public static String formatRelativeDateNoTime(long time) {
        return formatRelativeDateTime(time, false);
    }

    public static String formatRelativeDateTime(long time, boolean containTime) {
        return formatRelativeDateFull(time, containTime, true);
    }

    /**
     * containTime matters only for today, which then shows the time alone through
     * formatTimeOrDate. Tomorrow and yesterday are plain labels with no time. The other branches
     * mirror formatRelativeDate, but none of them shows the time.
     */
    public static String formatRelativeDateFull(long time, boolean containTime, boolean
            includeWeekday) {
        String displayTime;
        if (DateUtils.isToday(time)) {
            if (containTime) {
                displayTime = formatTimeOrDate(time);
            } else {
                displayTime = BinderAppDelegate.getBrandedString(R.string.Today);
            }
        } else if (isTomorrow(time)) {
            displayTime = BinderAppDelegate.getBrandedString(R.string.Tomorrow);
        } else if (isYesterday(time)) {
            displayTime = BinderAppDelegate.getBrandedString(R.string.Yesterday);
        } else if (isWithinLastWeek(time) && includeWeekday) {
            // The weekday flag alone gives only the day name, for example a bare weekday with no
            // date.
            int flag = DateUtils.FORMAT_SHOW_WEEKDAY;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    time, flag);
        } else if (isSameYear(time)) {
            int flag = DateUtils.FORMAT_ABBREV_ALL;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    time, flag);
        } else {
            int flag = DateUtils.FORMAT_ABBREV_ALL;
            flag |= DateUtils.FORMAT_SHOW_YEAR;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            flag |= DateUtils.FORMAT_NUMERIC_DATE;
            displayTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                    time, flag);
        }

        return displayTime;
    }

    /**
     * Compares year, then month, then day of month, so the hour of either moment has no effect.
     * Example: 08:00 today gives false, and 23:59 yesterday gives true. Time.month is zero-based
     * for both values, so the comparison stays consistent.
     */
    public static boolean isBeforeToday(long dateInMillis) {
        Time date = new Time();
        date.set(dateInMillis);
        // Ignore hours, minutes, seconds
        int year = date.year;
        int month = date.month;
        int monthDay = date.monthDay;
        Time today = new Time();
        today.set(System.currentTimeMillis());
        return year < today.year || (year == today.year && month <
                today.month) ||
                (year == today.year && month == today.month && monthDay <
                        today.monthDay);
    }

    /**
     * Compares only the calendar year in the default time zone, so any moment between January 1
     * and December 31 of the current year gives true.
     */
    public static boolean isSameYear(long time) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int yearDiff = cal.get(Calendar.YEAR) - pre.get(Calendar.YEAR);
        return 0 == yearDiff;
    }

    /**
     * Both moments must fall in the same calendar year, and the time must be exactly one
     * day-of-year ahead of today. A moment in a different year always gives false.
     */
    public static boolean isTomorrow(long time) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int yearDiff = cal.get(Calendar.YEAR) - pre.get(Calendar.YEAR);
        if (yearDiff == 0) {
            int diff = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            return diff == 1;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isTomorrow, but with a diff of -1. A moment in another calendar year always
     * gives false.
     */
    public static boolean isYesterday(long time) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int yearDiff = cal.get(Calendar.YEAR) - pre.get(Calendar.YEAR);
        if (yearDiff == 0) {
            int diff = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            return diff == -1;
        } else {
            return false;
        }
    }

    public static boolean isWithinLastWeek(long time) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int yearDiff = cal.get(Calendar.YEAR) - pre.get(Calendar.YEAR);
        if (yearDiff == 0) {
            int diff = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            // True when the time is 1 to 6 days before today in the same year, for example diff -6
            // but not -7. Today itself (diff 0) and future days give false.
            return diff > -7 && diff < 0;
        } else {
            return false;
        }
    }

    /**
     * The order of the arguments does not matter. Both must share the year and the day of year in
     * the default time zone.
     */
    public static boolean isSameDay(long leftTime, long rightTime) {
        Calendar pre = Calendar.getInstance();
        pre.setTimeInMillis(rightTime);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(leftTime);
        int yearDiff = cal.get(Calendar.YEAR) - pre.get(Calendar.YEAR);
        if (yearDiff == 0) {
            int diff = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            return diff == 0;
        } else {
            return false;
        }
    }

    /**
     * Gives an abbreviated date with the year and no time of day.
     */
    public static String formatDateTimeShort(long time) {
        int flag = DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                time, flag);
    }

    public static String formatDaysAgo(long atTime, long replyTime) {
        long TO_SECONDS = 1000;
        long TO_MINUTES = 60;
        long TO_HOURS = 60;
        long TO_DAYS = 24;

        // Integer division truncates whole days. Example: a gap of 50 hours gives 2 days, so the
        // days_ago string is used, while 47 hours gives 1 day. A negative gap, where the reply is
        // later than atTime, gives 0 or less.
        int days = (int) ((atTime - replyTime) / TO_SECONDS / TO_MINUTES / TO_HOURS / TO_DAYS);

        // Gaps under two whole days, including negative gaps, fall back to the relative weekday
        // formatting of replyTime.
        if (days < 2) {
            return formatDateWithWeekday(replyTime);
        } else {
            return String.format(BinderAppDelegate.getBrandedString(R.string
                    .days_ago), days);
        }
    }

    public static Date parseDateTime(String strDate) {
        // Expects text such as "2020-01-31 14:05", read in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null when the text cannot be parsed. The stack trace is printed, and no
        // exception reaches the caller.
        return date;
    }

}
