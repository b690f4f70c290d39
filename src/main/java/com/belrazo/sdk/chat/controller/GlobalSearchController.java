/*
 * Supplies a search screen through createSearchFragment and takes the same four listener setters
 * as ChatSearchController: open a chat, open a feed, open a to-do, and message history beyond
 * permission with a Long payload.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

public interface GlobalSearchController extends BaseController {

    Fragment createSearchFragment();

    void setOpenChatActionListener(ActionListener<Chat> listener);

    void setOpenFeedActionListener(ActionListener<FeedData> listener);

    void setOpenTodoActionListener(ActionListener<Todo> listener);

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);
}
