/*
 * Converts between the app's RepeatRule and RFC 5545 RRULE text using the com.google.ical value
 * classes. toRrule builds an RRule through toEntityRRule and strips the prefix, while fromRrule
 * restores the prefix, parses the text, and reads frequency, interval, days and UNTIL back.
 * Selected days travel as KeyboardUtils weekday strings for RRULE WEEKLY and as day-of-month
 * numbers in text for RRULE MONTHLY. End dates shift by the default zone's raw offset in opposite
 * directions on each side.
 */
package com.belrazo.recurrence;

import android.text.TextUtils;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.belrazo.binder.ui.app.CalendarBridge;
import com.belrazo.binder.ui.calendar.RepeatRule;
import com.belrazo.binder.ui.util.KeyboardUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Frequencies map one step apart in both directions: FREQ_WEEKLY and DAILY, FREQ_MONTHLY and
 * WEEKLY, FREQ_YEARLY and MONTHLY. fromRrule and toEntityRRule must change together.
 */
public class RruleConverter implements CalendarBridge {
    private final String rrulePrefix = "RRULE:";

    @Override
    public String toRrule(RepeatRule local) {
        // Null and FREQ_DAILY rules give an empty string, which fromRrule reads back as
        // FREQ_DAILY.
        if (local != null && RepeatRule.FREQ_DAILY != local.getFreqType()) {
            RRule entityRRule = toEntityRRule(local);
            // Every "RRULE:" occurrence is removed; fromRrule puts the prefix back when absent.
            String calendarId = entityRRule.toIcal().replace(rrulePrefix, "");
            return calendarId;
        }
        return "";
    }

    @Override
    public RepeatRule fromRrule(String id) {
        // Starts as FREQ_DAILY with END_NEVER, which is also what comes back when the RRule
        // constructor throws before any setter runs.
        RepeatRule repeatRule = new RepeatRule(RepeatRule.FREQ_DAILY, RepeatRule.END_NEVER);

        if (TextUtils.isEmpty(id)) {
            repeatRule.setFreqType(RepeatRule.FREQ_DAILY);
        } else {
            try {
                // Accepts text with or without the prefix, so toRrule output parses directly.
                if(!id.contains(rrulePrefix)){
                    id = rrulePrefix +id;
                }
                RRule rRule = new RRule(id);
                // Selected days are cleared first, so DAILY and unrecognised frequencies carry
                // none.
                repeatRule.setSelectDays(null);
                Frequency freq = rRule.getFreq();
                // Any other frequency, such as YEARLY or HOURLY, leaves the type at FREQ_DAILY but
                // still reads UNTIL below.
                if (freq == Frequency.DAILY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_WEEKLY);
                    repeatRule.setInterval(rRule.getInterval());
                } else if (freq == Frequency.WEEKLY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_MONTHLY);
                    List<WeekdayNum> byDay = rRule.getByDay();
                    repeatRule.setSelectDays(toDayNames(byDay));
                    repeatRule.setInterval(rRule.getInterval());
                } else if (freq == Frequency.MONTHLY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_YEARLY);
                    // No interval is read in this case, so the rule keeps the constructor's
                    // interval; this matches toEntityRRule, which writes none for FREQ_YEARLY.
                    int[] days = rRule.getByMonthDay();
                    repeatRule.setSelectDays(toDayStrings(days));
                }

                DateValue endOfRecur = rRule.getUntil();
                if (endOfRecur != null) {
                    repeatRule.setEndType(RepeatRule.END_ON_DATE);
                    // A date-only UNTIL becomes a date-time at 00:00:00, so the same field copy
                    // below works for both kinds.
                    DateTimeValue endDateValue = endOfRecur instanceof DateTimeValue
                            ? (DateTimeValue) endOfRecur
                            : new DateTimeValueImpl(endOfRecur.year(), endOfRecur.month(), endOfRecur.day(), 0, 0, 0);
                    // Fields are set on a calendar in the device's default zone, then the raw
                    // offset is added. For example, UNTIL at 10:00:00 in a zone with a raw offset
                    // of +2 hours gives an end date at 12:00 local, which toEntityRRule shifts
                    // back.
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(Calendar.YEAR, endDateValue.year());
                    calendar.set(Calendar.MONTH, endDateValue.month() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, endDateValue.day());
                    calendar.set(Calendar.HOUR_OF_DAY, endDateValue.hour());
                    calendar.set(Calendar.MINUTE, endDateValue.minute());
                    calendar.set(Calendar.SECOND, endDateValue.second());
                    calendar.set(Calendar.MILLISECOND, 0);
                    // getRawOffset excludes daylight saving, so the shift is the same all year.
                    long offset = TimeZone.getDefault().getRawOffset();
                    repeatRule.setEndDate(new Date(calendar.getTimeInMillis() + offset));
                } else {
                    repeatRule.setEndType(RepeatRule.END_NEVER);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return repeatRule;
    }


    /**
     * Each name becomes a WeekdayNum with ordinal 0, so it carries no position within the month.
     * byDays must not be null.
     */
    private List<WeekdayNum> toWeekdayNums(List<String> byDays) {
        List<WeekdayNum> byDay = new ArrayList<>();
        for (String str : byDays) {
            byDay.add(new WeekdayNum(0, toWeekday(str)));
        }
        return byDay;
    }

    /**
     * Compares the input against each weekday string in turn; any string that matches none falls
     * back to Sunday.
     */
    private Weekday toWeekday(String daysOfWeek) {
        if (KeyboardUtils.getWeekdayString(Calendar.SUNDAY).equals(daysOfWeek)) {
            return Weekday.SU;
        } else if (KeyboardUtils.getWeekdayString(Calendar.MONDAY).equals(daysOfWeek)) {
            return Weekday.MO;
        } else if (KeyboardUtils.getWeekdayString(Calendar.TUESDAY).equals(daysOfWeek)) {
            return Weekday.TU;
        } else if (KeyboardUtils.getWeekdayString(Calendar.WEDNESDAY).equals(daysOfWeek)) {
            return Weekday.WE;
        } else if (KeyboardUtils.getWeekdayString(Calendar.THURSDAY).equals(daysOfWeek)) {
            return Weekday.TH;
        } else if (KeyboardUtils.getWeekdayString(Calendar.FRIDAY).equals(daysOfWeek)) {
            return Weekday.FR;
        } else if (KeyboardUtils.getWeekdayString(Calendar.SATURDAY).equals(daysOfWeek)) {
            return Weekday.SA;
        }
        return Weekday.SU;
    }


    /**
     * Inverse of toWeekday: a null list gives an empty list, null entries are skipped, and
     * unmatched weekdays fall back to the Sunday string.
     */
    private List<String> toDayNames(List<WeekdayNum> byDay) {
        List<String> days = new ArrayList<>();
        if (byDay != null) {
            for (WeekdayNum weekdayNum : byDay) {
                if (weekdayNum == null) continue;
                if (Weekday.SU == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SUNDAY));
                } else if (Weekday.MO == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.MONDAY));
                } else if (Weekday.TU == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.TUESDAY));
                } else if (Weekday.WE == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.WEDNESDAY));
                } else if (Weekday.TH == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.THURSDAY));
                } else if (Weekday.FR == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.FRIDAY));
                } else if (Weekday.SA == weekdayNum.wday) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SATURDAY));
                } else {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SUNDAY));
                }
            }
        }
        return days;
    }

    /**
     * Writes each BYMONTHDAY value as decimal text, so 15 and -1 become "15" and "-1", which
     * toMonthDays parses back.
     */
    private List<String> toDayStrings(int[] days) {
        List<String> rt = new ArrayList<>();
        if (days != null) {
            for (int i = 0; i < days.length; i++) {
                rt.add(String.valueOf(days[i]));
            }
        }
        return rt;
    }

    /**
     * Week start is fixed at Sunday. toRrule never passes FREQ_DAILY in, and any other unmatched
     * type leaves the frequency unset.
     */
    private RRule toEntityRRule(RepeatRule repeatRule) {
        RRule rRule = new RRule();
        rRule.setWkSt(Weekday.SU);
        if (repeatRule.getFreqType() == RepeatRule.FREQ_WEEKLY) {
            rRule.setFreq(Frequency.DAILY);
            rRule.setInterval(repeatRule.getInterval());
        } else if (repeatRule.getFreqType() == RepeatRule.FREQ_MONTHLY) {
            rRule.setFreq(Frequency.WEEKLY);
            rRule.setInterval(repeatRule.getInterval());
            // selectDays must be non-null here and in the yearly branch, because both helpers
            // iterate the list directly.
            List<String> byDays = repeatRule.getSelectDays();
            rRule.setByDay(toWeekdayNums(byDays));
        } else if (repeatRule.getFreqType() == RepeatRule.FREQ_YEARLY) {
            rRule.setFreq(Frequency.MONTHLY);
            List<String> byDays = repeatRule.getSelectDays();
            rRule.setByMonthDay(toMonthDays(byDays));
        }

        // END_ON_DATE needs a non-null end date; any other end type writes no UNTIL.
        if (repeatRule.getEndType() == RepeatRule.END_ON_DATE) {
            Date endDate = repeatRule.getEndDate();
            Calendar calendar = new GregorianCalendar();
            long offset = TimeZone.getDefault().getRawOffset();
            // Subtracts the raw offset that fromRrule adds back.
            calendar.setTimeInMillis(endDate.getTime() - offset);
            // Fields are read in the default zone after the shift. For example, an end date at
            // 12:00 local with a raw offset of +2 hours gives UNTIL at 10:00:00.
            DateTimeValue endDateValue = new DateTimeValueImpl(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            rRule.setUntil(endDateValue);
        } else {
            rRule.setUntil(null);
        }
        return rRule;
    }

    /**
     * Each string must parse as an integer, or Integer.valueOf throws NumberFormatException, which
     * toRrule does not catch.
     */
    private int[] toMonthDays(List<String> byDays) {
        List<Integer> byMonthDay = new ArrayList<>();
        for (String str : byDays) {
            byMonthDay.add(Integer.valueOf(str));
        }
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(byMonthDay.toArray(new Integer[byMonthDay.size()]));
    }
}
