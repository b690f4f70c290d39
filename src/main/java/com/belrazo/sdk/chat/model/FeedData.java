/*
 * Pairs a chat with the id of one feed in it; both fields are final and set by the constructor.
 */
package com.belrazo.sdk.chat.model;

public class FeedData {
    private final String mFeedId;
    private final Chat mChat;

    public FeedData(Chat chat, String feedId) {
        mChat = chat;
        // The feed id is a String here, while AuditEvent keeps its feed id as a long.
        mFeedId = feedId;
    }

    public Chat getChat() {
        return mChat;
    }

    public String getFeedID() {
        return mFeedId;
    }
}
