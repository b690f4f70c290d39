package com.belrazo.recurrence;

import android.text.TextUtils;

import com.google.c.d.b_2;
import com.google.c.d.c_2;
import com.google.c.d.d_2;
import com.google.c.d.f;
import com.google.c.d.l;
import com.google.c.d.p;
import com.google.c.d.q;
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
 * WEEKLY, FREQ_YEARLY and MONTHLY. findCalendar and toEntityRRule must change together.
 */
public class RruleConverter implements CalendarBridge {
    private final String rrulePrefix = "RRULE:";

    @Override
    public String getCalendarId(RepeatRule local) {
        // Null and FREQ_DAILY rules give an empty string, which findCalendar reads back as
        // FREQ_DAILY.
        if (local != null && RepeatRule.FREQ_DAILY != local.getFreqType()) {
            l entityRRule = toEntityRRule(local);
            // Every "RRULE:" occurrence is removed; findCalendar puts the prefix back when absent.
            String calendarId = entityRRule.d().replace(rrulePrefix, "");
            return calendarId;
        }
        return "";
    }

    @Override
    public RepeatRule findCalendar(String id) {
        // Returned as is for an empty id; on ParseException, returned with whatever was set before
        // the failure.
        RepeatRule repeatRule = new RepeatRule(RepeatRule.FREQ_DAILY, RepeatRule.END_NEVER);

        if (TextUtils.isEmpty(id)) {
            repeatRule.setFreqType(RepeatRule.FREQ_DAILY);
        } else {
            try {
                if(!id.contains(rrulePrefix)){
                    id = rrulePrefix +id;
                }
                l rRule = new l(id);
                // Frequencies outside the three branches below keep FREQ_DAILY, now with null
                // select days.
                repeatRule.setSelectDays((List<String>) null);
                f freq = rRule.e();
                if (freq == f.DAILY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_WEEKLY);
                    repeatRule.setInterval(rRule.i());
                } else if (freq == f.WEEKLY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_MONTHLY);
                    List<q> byDay = rRule.j();
                    repeatRule.setSelectDays(toDayNames(byDay));
                    repeatRule.setInterval(rRule.i());
                } else if (freq == f.MONTHLY) {
                    repeatRule.setFreqType(RepeatRule.FREQ_YEARLY);
                    // Month days become strings, e.g. {1, 15} gives ["1", "15"]; this branch sets
                    // no interval.
                    int[] days = rRule.l();
                    repeatRule.setSelectDays(toDayStrings(days));
                }

                d_2 endOfRecur = rRule.g();
                if (endOfRecur != null) {
                    repeatRule.setEndType(RepeatRule.END_ON_DATE);
                    b_2 endDateValue = (b_2) endOfRecur;
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(Calendar.YEAR, endDateValue.d());
                    // Calendar months are 0-based, hence -1.
                    calendar.set(Calendar.MONTH, endDateValue.e() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, endDateValue.f());
                    calendar.set(Calendar.HOUR_OF_DAY, endDateValue.a());
                    calendar.set(Calendar.MINUTE, endDateValue.b());
                    calendar.set(Calendar.SECOND, endDateValue.c());
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The raw offset excludes daylight saving. toEntityRRule subtracts the same
                    // offset, so in the same default zone a round trip gives back the original end
                    // date.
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
     * byDays must not be null.
     */
    private List<q> toWeekdayNums(List<String> byDays) {
        List<q> byDay = new ArrayList<>();
        for (String str : byDays) {
            byDay.add(new q(0, toWeekday(str)));
        }
        return byDay;
    }

    /**
     * An unmatched or null string falls back to SU.
     */
    private p toWeekday(String daysOfWeek) {
        if (KeyboardUtils.getWeekdayString(Calendar.SUNDAY).equals(daysOfWeek)) {
            return p.SU;
        } else if (KeyboardUtils.getWeekdayString(Calendar.MONDAY).equals(daysOfWeek)) {
            return p.MO;
        } else if (KeyboardUtils.getWeekdayString(Calendar.TUESDAY).equals(daysOfWeek)) {
            return p.TU;
        } else if (KeyboardUtils.getWeekdayString(Calendar.WEDNESDAY).equals(daysOfWeek)) {
            return p.WE;
        } else if (KeyboardUtils.getWeekdayString(Calendar.THURSDAY).equals(daysOfWeek)) {
            return p.TH;
        } else if (KeyboardUtils.getWeekdayString(Calendar.FRIDAY).equals(daysOfWeek)) {
            return p.FR;
        } else if (KeyboardUtils.getWeekdayString(Calendar.SATURDAY).equals(daysOfWeek)) {
            return p.SA;
        }
        return p.SU;
    }


    /**
     * A null list gives an empty list; null entries are skipped, and unmatched weekdays become the
     * Sunday name.
     */
    private List<String> toDayNames(List<q> byDay) {
        List<String> days = new ArrayList<>();
        if (byDay != null) {
            for (q weekdayNum : byDay) {
                if (weekdayNum == null) continue;
                if (p.SU == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SUNDAY));
                } else if (p.MO == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.MONDAY));
                } else if (p.TU == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.TUESDAY));
                } else if (p.WE == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.WEDNESDAY));
                } else if (p.TH == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.THURSDAY));
                } else if (p.FR == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.FRIDAY));
                } else if (p.SA == weekdayNum.b) {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SATURDAY));
                } else {
                    days.add(KeyboardUtils.getWeekdayString(Calendar.SUNDAY));
                }
            }
        }
        return days;
    }

    /**
     * A null array gives an empty list.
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

    private l toEntityRRule(RepeatRule repeatRule) {
        l rRule = new l();
        rRule.a(p.SU);
        // Only these three types set a frequency; FREQ_YEARLY sets month days but no interval, and
        // FREQ_DAILY sets neither.
        if (repeatRule.getFreqType() == RepeatRule.FREQ_WEEKLY) {
            rRule.a(f.DAILY);
            rRule.b(repeatRule.getInterval());
        } else if (repeatRule.getFreqType() == RepeatRule.FREQ_MONTHLY) {
            rRule.a(f.WEEKLY);
            rRule.b(repeatRule.getInterval());
            List<String> byDays = repeatRule.getSelectDays();
            rRule.a(toWeekdayNums(byDays));
        } else if (repeatRule.getFreqType() == RepeatRule.FREQ_YEARLY) {
            rRule.a(f.MONTHLY);
            List<String> byDays = repeatRule.getSelectDays();
            rRule.b(toMonthDays(byDays));
        }

        // END_ON_DATE needs a non-null end date; every other end type passes null.
        if (repeatRule.getEndType() == RepeatRule.END_ON_DATE) {
            Date endDate = repeatRule.getEndDate();
            Calendar calendar = new GregorianCalendar();
            long offset = TimeZone.getDefault().getRawOffset();
            // Subtracts the raw offset that findCalendar adds back.
            calendar.setTimeInMillis(endDate.getTime() - offset);
            b_2 endDateValue = new c_2(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            rRule.a(endDateValue);
        } else {
            rRule.a((d_2) null);
        }
        return rRule;
    }

    /**
     * byDays must not be null, and each entry must parse as an integer or NumberFormatException is
     * thrown.
     */
    private int[] toMonthDays(List<String> byDays) {
        List<Integer> byMonthDay = new ArrayList<>();
        for (String str : byDays) {
            byMonthDay.add(Integer.valueOf(str));
        }
        return org.apache.commons.c.a_2.a(byMonthDay.toArray(new Integer[byMonthDay.size()]));
    }
}
