package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.calendar.RepeatRule;

/**
 * Abstract mapping between the local calendar id and calendar event.
 *
 */
public interface CalendarBridge {

    /**
     * Get the local calendar event by calendar id.
     */
    RepeatRule fromRrule(String calenderId);

    /**
     * Get the local calendarId by calendar event.
     */
    String toRrule(RepeatRule event);
}
