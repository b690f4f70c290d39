/*
 * Expands a recurrence rule into occurrence start times, in milliseconds, that fall between begin
 * and end inclusive, starting from startDate in the given zone. Any exception inside the try, such
 * as an unrecognised zone ID, gives an empty array. rrule itself must be non-null, because
 * contains runs before the try.
 */
package com.belrazo.recurrence;

import android.util.Log;

import com.belrazo.isdk.core.IcalParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class IcalParserImpl implements IcalParser {

    @Override
    public long[] parseOccurrences(String timeZone, String rrule, long startDate, long begin, long end) {
        String rruleString = rrule;
        // A bare rule such as FREQ=DAILY gets the prefix, becoming RRULE:FREQ=DAILY.
        if (!rruleString.contains("RRULE:")) {
            rruleString = "RRULE:" + rruleString;
        }
        List<Long> nextOccurrenceList = new ArrayList<Long>();
        long[] occurrences;
        try {
            Date cur = new Date(startDate);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            calendar.setTime(cur);
            // The seconds and milliseconds of startDate are dropped, and the month is shifted
            // because Calendar counts months from 0 and Joda from 1.
            org.joda.time.DateTime dateTime = new org.joda.time.DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), DateTimeZone.forID(timeZone));
            Iterator it = com.google.ical.compat.jodatime.DateTimeIteratorFactory.createDateTimeIterable(rruleString, dateTime,
                    DateTimeZone.forID(timeZone), true).iterator();
            org.joda.time.DateTime date;
            long beginOcc;
            while (it.hasNext()) {
                date = (org.joda.time.DateTime) it.next();
                beginOcc = date.getMillis();
                if (beginOcc >= begin && beginOcc <= end) {
                    nextOccurrenceList.add(new Long(beginOcc));
                } else if (beginOcc > end) {
                    break;
                }
            }
            // Removes the series start itself, matched against the minute-truncated time above,
            // when it falls in range.
            nextOccurrenceList.remove(new Long(dateTime.getMillis()));
            occurrences = new long[nextOccurrenceList.size()];
            for (int i = 0; i < nextOccurrenceList.size(); i++) {
                occurrences[i] = nextOccurrenceList.get(i).longValue();
            }
        } catch (Exception e) {
            Log.w("IcalParserImpl", "parse()", e);

            occurrences = new long[0];
        }
        return occurrences;
    }

}
