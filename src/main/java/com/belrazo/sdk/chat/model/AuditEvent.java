/*
 * Holds one audit record: the constructor sets the org, unique, chat, feed and action ids plus an
 * extra-info map into final fields, and getters read them back.
 */
package com.belrazo.sdk.chat.model;

import java.util.Map;

public class AuditEvent {
    private final long        mFeedId;
    private final int         mActionId;
    private final String      mUniqueId;
    private final String      mOrgId;
    private final String      mChatId;
    private final Map<String, String> mExtraInfo;

    public AuditEvent(String orgId, String uniqueId, String chatId, long feedId, int ActionId, Map<String, String> extraInfo) {
        mOrgId = orgId;
        mUniqueId = uniqueId;
        mChatId = chatId;
        mFeedId = feedId;
        mActionId = ActionId;
        // The map is kept as the same reference the caller passed, so later changes to it by the
        // caller show through getExtraInfo.
        mExtraInfo = extraInfo;
    }

    public String getChatId() {
        return mChatId;
    }

    public long getFeedId() {
        return mFeedId;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public Map<String, String> getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public String toString() {
        // mExtraInfo is left out, so two events that differ only in extra info print the same
        // text.
        return "AuditEvent = {mOrgId:" + mOrgId + ", mUniqueId:" + mUniqueId + ", mChatId:" + mChatId +
                ", mActionId:" + mActionId + ", mFeedId:" + mFeedId + "}";
    }
}
