/*
 * Declares the call-log operations for the current user. start sets the user and listener and
 * begins following changes. subscribe, retrieve and refresh read the list. createCallLog,
 * deleteCallLog and the status updates write single logs by their item id.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Contact;

import java.util.List;

/**
 * The call logs of the current user: reading them, following their changes, and writing the
 * state of a call into its log.
 */
public interface UserCallLogsInteractor extends Callbacks {

    /**
     * Changes of the call logs after start.
     */
    interface Listener {
        /**
         * UserCallLogsInteractorImpl calls these only with non-empty lists, in the order created,
         * updated, deleted, for one pushed change.
         */
        void onUserCallLogsCreated(List<CallLog> logs);

        void onUserCallLogsUpdated(List<CallLog> logs);

        void onUserCallLogsDeleted(List<CallLog> logs);
    }

    /**
     * What a new call log records.
     */
    class CallLogParams {
        /**
         * The implementation always sends callType, category and mediaType; meetId, binderId and
         * sipAddress are sent only when not empty.
         */
        public int callType;
        public int category;
        public int mediaType;
        public String meetId;
        public String binderId;
        public String sipAddress;
    }

    /**
     * Sets the user whose logs are read and the listener for their changes.
     */
    void start(Contact user, Listener listener);

    /**
     * Reads the logs and keeps the subscription, so later changes reach the listener.
     */
    void subscribe(AsyncCallback<List<CallLog>> callback);

    /**
     * Reads the logs once.
     */
    void retrieve(AsyncCallback<List<CallLog>> callback);

    /**
     * Reads the logs again and reports every one to the listener as created.
     */
    void refresh();

    /**
     * Stops changes from reaching the listener; the logs already read stay cached.
     */
    void unsubscribe();

    /**
     * The callback gets the log for the id the server returns, or null when the answer has no id.
     */
    void createCallLog(CallLogParams params, AsyncCallback<CallLog> callback);

    void deleteCallLog(CallLog log, AsyncCallback<Void> callback);

    /**
     * Same as updateStatusWithMeet with no meet id and no binder id.
     */
    void updateStatus(CallLog log, int status, AsyncCallback<Void> callback);

    void updateStatusWithMeet(CallLog log, int status, String meetId, String meetBinderId,
                              AsyncCallback<Void> callback);
}
