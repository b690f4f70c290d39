/*
 * Reads one call log entry's properties. The call id and session key are cached in fields on their
 * first non-empty read, and the rest are read fresh each time. Equality goes by call id, and
 * toString prints a one-line summary built from the getters.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class CallLog extends EntityBase {
    private String callId;
    private String sessionKey;

    public String getCallId() {
        // Reads the property only while the StringUtils.isEmpty check on the field holds. Once set, later changes
        // are not seen.
        if (StringUtils.isEmpty(callId)) {
            callId = super.getString("call_id");
        }

        return callId;
    }

    public boolean isActive() {
        // Status values 200, 210, 220, 230 and 240 count as active; any other status, for example
        // 250 or 0, does not.
        int state = getStatus();
        return state == 200
                || state == 210
                || state == 220
                || state == 230
                || state == 240;
    }

    public int getType() {
        return super.getInt("type");
    }


    public int getStatus() {
        return super.getInt("status");
    }

    public long getStartTime() {

        return super.getLong("start_time");
    }
    public long getCreatedTime() {

        return super.getLong("created_time");
    }
    public String getSessionKey() {
        // Cached as in getCallId: an empty or null stored value is read again on the next call.
        if (StringUtils.isEmpty(sessionKey)) {
            sessionKey = super.getString("session_key");
        }

        return sessionKey;
    }

    /**
     * 10 for a call this user placed (the category its call log is created with).
     */
    public int getCategory() {
        return super.getInt("category");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }

    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = this == o;
        // Both objects must be of the exact same class. The call ids are then compared with
        // StringUtils.equals, so two null call ids also count as equal.
        if (!ret && o != null && getClass() == o.getClass()) {
            CallLog that = (CallLog) o;
            ret = StringUtils.equals(getCallId(), that.getCallId());
        }
        return ret;
    }

    @Override
    public String toString() {
        // The label reads UserCallLog, and the session key is printed under meetId.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
