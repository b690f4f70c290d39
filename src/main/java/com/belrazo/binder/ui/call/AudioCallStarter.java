/*
 * Declares the two ways into a call: starting one for a user or meet with a CallConfig, or joining
 * an existing Meet. Both report the resulting CallSession through an ApiCallback.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

import java.util.Map;

/**
 * Starts and joins audio calls (CallStarter); MeetManager holds one.
 */
public interface AudioCallStarter {

    /**
     * How a call or meet is started. Every field may stay unset.
     */
    class CallConfig {
        /**
         * The binder the call is held in, instead of the private chat with the peer
         */
        public Board binder;
        public String tag;
        public String meetName;
        /**
         * Passed on as the session options
         */
        public Map<String, Object> options;
        /**
         * Flags that are never set stay false, so a fresh config passes audio, video and
         * auto-recording all off.
         */
        public boolean audioOn;
        public boolean videoOn;
        public boolean autoRecord;
    }

    /**
     * @param meet  an existing meet to call into, or null to start one
     * @param topic the meet title, or null for the default one
     */
    void startCall(Board meet, User user, String topic, CallConfig config, ApiCallback<CallSession> callback);

    /**
     * Unlike startCall, this takes an SDK Meet rather than a Board.
     */
    void joinCall(Meet meet, ApiCallback<CallSession> callback);
}
