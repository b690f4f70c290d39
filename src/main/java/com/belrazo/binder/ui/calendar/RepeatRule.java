/*
 * Holds one repeat setting as mutable fields: frequency, interval, a list of selected day strings,
 * end type and end date. The frequency and end-type codes are plain static ints. getInterval turns
 * any non-positive value into 1, and getSelectDays creates an empty list when none is set.
 * RepeatEndFragment reads and writes only the end type and end date.
 */
package com.belrazo.binder.ui.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepeatRule {
    /**
     * No repeat: the value RruleConverter.fromRrule gives a meet without a rule.
     */
    public static int FREQ_NONE = 0;
    /**
     * FREQ_DAILY has the same value 0 as FREQ_NONE, so a freq value of 0 reads as either. None of
     * these codes are final.
     */
    public static int FREQ_DAILY = 0;
    public static int FREQ_WEEKLY = 1;
    public static int FREQ_MONTHLY = 2;
    public static int FREQ_YEARLY = 3;

    /**
     * The end codes 4 and 5 do not overlap the frequency codes. A rule made with the no-argument
     * constructor has endType 0, which matches neither.
     */
    public static int END_NEVER = 4;
    public static int END_ON_DATE = 5;

    private int freqType;
    private int interval;
    private List<String> selectedDays;
    private Date endDate;
    private int endType;

    public RepeatRule() {
        selectedDays = new ArrayList<>();
    }

    public RepeatRule(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
        this.selectedDays = new ArrayList<>();
    }

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    /**
     * A null list, for example after setSelectDays(null), is replaced with a new empty list. The
     * live list is returned, so callers who change it change the rule.
     */
    public List<String> getSelectDays() {
        if (selectedDays == null) {
            selectedDays = new ArrayList<>();
        }
        return selectedDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectedDays = selectDays;
    }

    public int getInterval() {
        // A stored 0 or -2 is reported as 1, so readers always get an interval of at least one.
        return interval <= 0 ? 1 : interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    /**
     * Only interval and selected days are reset; frequency, end type and end date keep their
     * values. clear() empties the very list that was given to setSelectDays.
     */
    public void reset() {
        interval = 1;
        if (selectedDays != null) {
            selectedDays.clear();
        }
    }
}
