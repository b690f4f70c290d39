/*
 * Plain holder for the four search-screen listeners. Each setter overwrites its single field, each
 * getter returns it, and null is a valid value meaning none. The class declares no interface, so
 * its setters match ChatSearchController's by name only.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;

/**
 * Holds the listeners the search screens read back through the getters. cleanup() clears them,
 * so the getters return null afterwards.
 */
public class BaseSearchControllerImpl {

    /**
     * Each field is null until set, so readers must check before calling it; a second set replaces
     * the first listener.
     */
    private ActionListener<Chat> openChatActionListener;
    private ActionListener<FeedData> openFeedActionListener;
    private ActionListener<Todo> openTodoActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public void setOpenChatActionListener(ActionListener<Chat> listener) {
        this.openChatActionListener = listener;
    }

    public void setOpenFeedActionListener(ActionListener<FeedData> listener) {
        this.openFeedActionListener = listener;
    }

    public void setOpenTodoActionListener(ActionListener<Todo> listener) {
        this.openTodoActionListener = listener;
    }

    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        this.messageHistoryBeyondPermissionEventListener = listener;
    }

    public ActionListener<Chat> getOpenChatActionListener() {
        return openChatActionListener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    /**
     * Only drops the references; the object stays usable, and new listeners can be set afterwards.
     */
    public void cleanup() {
        openChatActionListener = null;
        openFeedActionListener = null;
        openTodoActionListener = null;
        messageHistoryBeyondPermissionEventListener = null;
    }
}
