// Stand-in for the maker's client SDK and its server (which cannot be had): recurrence-rule expansion the app supplies.
package com.belrazo.isdk.core;

public interface IcalParser extends MessageParser {
    long[] parseOccurrences(String timeZone, String rrule, long startDate, long begin, long end);
}
