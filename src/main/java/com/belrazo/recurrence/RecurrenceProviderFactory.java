/*
 * Lazily creates one RruleConverter per factory under double-checked locking on the RruleConverter
 * class, and returns that same instance on later calls.
 */
package com.belrazo.recurrence;

import com.belrazo.binder.ui.app.CalendarBridge;
import com.belrazo.binder.ui.app.HasCalendarBridge;

public class RecurrenceProviderFactory implements HasCalendarBridge {

    private CalendarBridge provider;

    @Override
    public CalendarBridge getCalendarBridge() {
        if (provider == null) {
            synchronized (RruleConverter.class) {
                if (provider == null) {
                    provider = new RruleConverter();
                }
            }
        }
        return provider;
    }
}
