package com.belrazo.binder.ui.app;

/**
 * Holder for the CalendarBridge provider
 *
 */
public interface HasCalendarBridge {

    CalendarBridge getCalendarBridge();
}
