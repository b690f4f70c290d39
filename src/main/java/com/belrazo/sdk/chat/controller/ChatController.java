/*
 * The host app's handle on one chat screen. createChatFragment supplies the Fragment to place,
 * setChatConfig and setExtraTabs shape it, and the other calls steer it by tab index, feed id,
 * to-do id or page id. The ActionListener setters let the host app take over a tap, receiving the
 * anchor view and the item. The EventListener setters report events, with the type argument as the
 * payload. cleanup from BaseController releases all of these.
 */
package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import java.util.List;

/**
 * Builds the chat screen of one chat and passes its user actions and events to the listeners the
 * host app sets.
 */
public interface ChatController extends BaseController {

    /**
     * A tab the host app adds after the built-in ones. A title of 0 shows the default title.
     */
    interface ChatTab {
        int getTitleResId();

        /**
         * The host app supplies the whole content of the tab as a support-library Fragment.
         */
        Fragment getFragment();
    }

    /**
     * Rewrites the text of a chat message before it is shown.
     */
    interface ChatMessageTextFilter {
        String filter(String text);
    }

    Fragment createChatFragment();

    void setChatConfig(ChatConfig config);

    void setExtraTabs(List<ChatTab> tabs);

    /**
     * tabIndex is a position in the tab row, which holds the built-in tabs first and any extra
     * tabs after them.
     */
    void switchTab(int tabIndex);

    void scrollToFeed(String feedId);

    void openTodo(String todoId);

    void openPage(String pageId);

    /**
     * Returns true when a to-do detail was open and is now closed.
     */
    boolean closeTodoDetail();

    void setCopyFileEventListener(EventListener<Chat> listener);

    void setMoveFileEventListener(EventListener<Chat> listener);

    void setMemberAvatarClickedActionListener(ActionListener<User> listener);

    void setMemberAvatarLongClickedActionListener(ActionListener<User> listener);

    void setShareActionListener(ActionListener<ShareData> listener);

    /**
     * An ActionListener<Void> receives only the anchor view; its data is always null, since null
     * is the only Void value.
     */
    void setAddFilesActionListener(ActionListener<Void> listener);

    void setMoreFilesActionListener(ActionListener<Void> listener);

    void setOpenTodoActionListener(ActionListener<Todo> listener);

    void setOnChatDeletedEventListener(EventListener<Void> listener);

    void setOnUserStorageExceededEventListener(EventListener<Void> listener);

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    void setJoinMeetActionListener(ActionListener<Meet> listener);

    void setOnMissedCallClickedActionListener(ActionListener<User> listener);

    void setChatMessageTextFilter(ChatMessageTextFilter filter);

    void setUploadFilesDataEventListener(EventListener<UploadFilesData> listener);

    /**
     * One event can carry several member changes, delivered as a list.
     */
    void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> listener);

    /**
     * The listener reports the two-factor outcome through the ApiCallback it receives.
     */
    void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener);

    void setOnTransactionButtonClickedActionListener(ActionListener<TransactionData> listener);
}
