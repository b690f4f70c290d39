/*
 * Events reach the callback given to setCallback between subscribe and unsubscribe; each event
 * names the action, binder and feed, with extra data.
 */
package com.belrazo.binder.model.api;

import java.util.Map;

/**
 * The current user's audit log: events pushed while subscribed. Implemented by AuditLogManager.
 */
public interface AuditLogListener {

    /**
     * One audit log entry.
     */
    public class AuditLogEvent {
        public int actionId;
        public String binderId;
        public long feedId;
        /**
         * The entry's extra_info, without empty values.
         */
        public Map<String, String> extraData;
    }

    /**
     * Receives each audit log entry as it arrives.
     */
    public interface AuditLogCallback {
        void onLogEvent(AuditLogEvent event);
    }

    void setCallback(AuditLogCallback callback);

    void subscribe();

    void unsubscribe();
}
