/*
 * Checks parseOccurrences(zone, rule, series start, range start, range end) against local times in
 * Europe/Berlin, built by at. The weekly case runs across the spring DST change, and a broken rule
 * must give an empty array rather than throw.
 */
package com.belrazo.recurrence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** Occurrences of a recurring meet, as the meet list by time range reads them. */
@RunWith(RobolectricTestRunner.class)
public class IcalParserImplTest {
    private static final String ZONE = "Europe/Berlin";
    /**
     * A fixed 24-hour day is used only where the range stays before the DST change; later bounds
     * come from at, since adding days across the change would shift the local hour.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(ZONE));
        // clear zeroes seconds and milliseconds, so the values compare exactly.
        c.clear();
        // Calendar months are 0-based, so month - 1 lets callers write 3 for March.
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void weeklyRuleGivesOccurrencesInTheRangeWithoutTheSeriesStart() {
        long start = at(2021, 3, 1, 10);
        long[] got = new IcalParserImpl().parseOccurrences(ZONE, "FREQ=WEEKLY;COUNT=10", start,
                start, start + 21 * DAY);
        // Both bounds count, the start itself is left out; the spring DST change (28 March) keeps
        // the local hour.
        assertArrayEquals(new long[]{at(2021, 3, 8, 10), at(2021, 3, 15, 10), at(2021, 3, 22, 10)}, got);
        // The RRULE: prefix is expected to parse the same. 29 March 10:00 in Berlin is 08:00 UTC,
        // while 1 March 10:00 is 09:00 UTC, so the occurrence is four weeks minus one hour after
        // the start.
        long[] afterDst = new IcalParserImpl().parseOccurrences(ZONE, "RRULE:FREQ=WEEKLY;COUNT=10", start,
                at(2021, 3, 28, 0), at(2021, 4, 5, 23));
        assertArrayEquals(new long[]{at(2021, 3, 29, 10), at(2021, 4, 5, 10)}, afterDst);
    }

    @Test
    public void brokenRuleGivesNoOccurrences() {
        // An unknown FREQ over the widest range, 0 to Long.MAX_VALUE, must still give length 0.
        assertEquals(0, new IcalParserImpl().parseOccurrences(ZONE, "FREQ=SOMETIMES", at(2021, 3, 1, 10),
                0, Long.MAX_VALUE).length);
    }
}
