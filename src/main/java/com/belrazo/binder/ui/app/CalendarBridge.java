package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.calendar.RepeatRule;

/**
 * Converts between a repeat rule and its RRULE text.
 *
 */
public interface CalendarBridge {

    /**
     * The repeat rule that the RRULE text describes.
     */
    RepeatRule fromRrule(String rrule);

    /**
     * The RRULE text of the repeat rule.
     */
    String toRrule(RepeatRule repeatRule);
}
