/*
 * Keeps one chat's settings and host callbacks, builds the fragment that shows the chat, and
 * passes navigation requests on to that fragment once it exists. The constructor registers the
 * controller with ActionListenerManager under the chat id and the label "ChatController", and
 * cleanup removes that same entry. Call order matters: the tab chosen with switchTab is read only
 * when createChatFragment runs. Calls to scrollToFeed, openTodo, openPage and closeTodoDetail do
 * nothing useful until createChatFragment has succeeded, and nothing again after cleanup. Each
 * setter only stores its value, and each matching getter hands it back unchanged.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class ChatControllerImpl implements ChatController {
    private static final String logTag = ChatControllerImpl.class.getSimpleName();
    /**
     * Set only by createChatFragment and cleared by cleanup. A second createChatFragment call
     * replaces this reference, so the earlier fragment stops receiving forwarded navigation calls.
     */
    private BinderFragment binderFragment;
    /**
     * Stored exactly as passed in and not copied. Nothing shown here puts it into the fragment
     * arguments; it is only read back through getExtraTabs.
     */
    private List<ChatTab> extraTabs;
    /**
     * Must not be null, because the constructor calls getId() on it. It also has to be a ChatImpl,
     * since createChatFragment casts it to that type.
     */
    private final Chat chat;
    /**
     * Starts at 0 and has no range check here. Its value is copied into the fragment arguments
     * only when a fragment is created.
     */
    private int selectedTabIndex;

    private ChatConfig chatConfig;

    private EventListener<Chat> copyFileEventListener;
    private EventListener<Chat> moveFileEventListener;

    private ActionListener<User> memberAvatarClickedActionListener;
    private ActionListener<User> memberAvatarLongClickedActionListener;
    private ActionListener<ShareData> shareActionListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<Void> moreFilesActionListener;

    private EventListener<Void> chatDeletedEventListener;
    private EventListener<Void> userStorageExceededEventListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<Meet> joinMeetActionListener;

    private ChatMessageTextFilter chatMessageTextFilter;

    private EventListener<UploadFilesData> uploadFilesDataEventListener;

    private ActionListener<ApiCallback<Boolean>> twoFactorActionListener;
    private EventListener<List<ChangedChatMemberInfo>> membersChangedEventListener;
    private ActionListener<TransactionData> transactionButtonClickedActionListener;
    private ActionListener<User> missedCallClickedActionListener;

    /**
     * The pair (chat id, "ChatController") is the registry key. cleanup uses the same pair to
     * remove this object, so the label must stay in step in both places.
     */
    public ChatControllerImpl(Chat chat) {
        selectedTabIndex = 0;
        this.chat = chat;
        ActionListenerManager.getInstance().putObject(chat.getId(), "ChatController", this);
    }

    /**
     * Returns null without building anything when the chat is null or its user binder cannot be
     * found. Otherwise it returns a new fragment and keeps it, so later navigation calls can reach
     * it.
     */
    @Override
    public Fragment createChatFragment() {
        Log.i(logTag, "createChatFragment() called");
        if (chat == null) {
            Log.i(logTag, "Chat item is null!");
            return null;
        }
        // A chat of any class other than ChatImpl fails here with a ClassCastException.
        Board userBinder = ((ChatImpl) chat).getUserBinder();
        if (userBinder == null) {
            Log.e(logTag, "createChatFragment: can't find UserBinder.");
            return null;
        }
        Bundle args = new Bundle();

        UserBinderVO binderVO = new UserBinderVO();
        // The binder entity is turned into a value object, which is what travels in the fragment
        // arguments.
        binderVO.fromEntity(userBinder);
        // Parcels.wrap turns the value object into a Parcelable so it can go into the Bundle. The
        // key "UserBinderVO" and the key "arg_jump_to_tab" below are the names the fragment reads
        // its arguments under.
        args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        // Takes a snapshot of the current tab index; for example, switchTab(2) followed by this
        // call sends 2.
        args.putInt("arg_jump_to_tab", selectedTabIndex);
        // Stored in the field only after the null checks pass, so a failed call leaves any earlier
        // fragment reference in place.
        binderFragment = new BinderFragment();

        binderFragment.setArguments(args);
        Log.i(logTag, "createChatFragment() returned: " + binderFragment);
        return binderFragment;
    }

    /**
     * Replaces any earlier list; passing null clears it.
     */
    @Override
    public void setExtraTabs(List<ChatTab> tabs) {
        extraTabs = tabs;
    }

    /**
     * Changes only fragments created after this call, because an existing binderFragment is not
     * told about the change.
     */
    @Override
    public void switchTab(int tabIndex) {
        Log.i(logTag, "switchTab() called with: tabIndex = {}", tabIndex);
        selectedTabIndex = tabIndex;
    }

    /**
     * When no fragment exists, the request is logged and dropped, not queued. The same holds for
     * openTodo and openPage below.
     */
    @Override
    public void scrollToFeed(String feedId) {
        Log.i(logTag, "scrollToFeed() called with: feedId = {}", feedId);
        if (binderFragment == null) {
            Log.i(logTag, "scrollToFeed(), BinderFragment is null");
            return;
        }
        binderFragment.openFeedById(feedId);
    }

    @Override
    public void openTodo(String todoId) {
        Log.i(logTag, "openTodo() called with: todoId = {}", todoId);
        if (binderFragment == null) {
            Log.i(logTag, "openTodo(), BinderFragment is null");
            return;
        }
        binderFragment.openTodoById(todoId);
    }

    @Override
    public void openPage(String pageId) {
        Log.i(logTag, "openPage() called with: pageId = {}", pageId);
        if (binderFragment == null) {
            Log.i(logTag, "openPage(), BinderFragment is null");
            return;
        }
        binderFragment.openPageById(pageId);
    }

    /**
     * Nulls every listener, the config and the text filter through their own setters. It then
     * unregisters from ActionListenerManager and drops the fragment and tab references.
     * selectedTabIndex and chat are kept, so a later createChatFragment still works, but the
     * controller is no longer in the registry.
     */
    @Override
    public void cleanup() {
        setChatConfig(null);
        setCopyFileEventListener(null);
        setMoveFileEventListener(null);
        setAddFilesActionListener(null);
        setMemberAvatarClickedActionListener(null);
        setMemberAvatarLongClickedActionListener(null);
        setMoreFilesActionListener(null);
        setShareActionListener(null);
        setOnChatDeletedEventListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOnUserStorageExceededEventListener(null);
        setOpenTodoActionListener(null);
        setJoinMeetActionListener(null);
        setChatMessageTextFilter(null);
        setUploadFilesDataEventListener(null);
        set2FAActionListener(null);
        setOnMembersChangedEventListener(null);
        setOnTransactionButtonClickedActionListener(null);
        setOnMissedCallClickedActionListener(null);
        // Uses the same key pair as the constructor, so this entry is the one the constructor
        // added.
        ActionListenerManager.getInstance().removeObject(chat.getId(), "ChatController");
        binderFragment = null;
        extraTabs = null;
    }

    @Override
    public void setChatConfig(ChatConfig config) {
        chatConfig = config;
    }

    /**
     * Returns false when no fragment exists; otherwise it returns whatever the fragment's
     * hideTodoDetail reports.
     */
    @Override
    public boolean closeTodoDetail() {
        return this.binderFragment != null ? binderFragment.hideTodoDetail() : false;
    }

    /**
     * Every setter below just assigns its argument, so passing null clears that callback.
     */
    @Override
    public void setCopyFileEventListener(EventListener<Chat> listener) {
        copyFileEventListener = listener;
    }

    @Override
    public void setMoveFileEventListener(EventListener<Chat> listener) {
        moveFileEventListener = listener;
    }

    @Override
    public void setMemberAvatarClickedActionListener(ActionListener<User> memberAvatarClickedActionListener) {
        this.memberAvatarClickedActionListener = memberAvatarClickedActionListener;
    }

    @Override
    public void setMemberAvatarLongClickedActionListener(ActionListener<User> memberAvatarLongClickedActionListener) {
        this.memberAvatarLongClickedActionListener = memberAvatarLongClickedActionListener;
    }

    @Override
    public void setShareActionListener(ActionListener<ShareData> shareActionListener) {
        this.shareActionListener = shareActionListener;
    }

    @Override
    public void setAddFilesActionListener(ActionListener<Void> addFilesActionListener) {
        this.addFilesActionListener = addFilesActionListener;
    }

    @Override
    public void setMoreFilesActionListener(ActionListener<Void> moreFilesActionListener) {
        this.moreFilesActionListener = moreFilesActionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener) {
        this.openTodoActionListener = openTodoActionListener;
    }

    /**
     * The value is read back through getOnChatDeleteEventListener.
     */
    @Override
    public void setOnChatDeletedEventListener(EventListener<Void> chatDeleteEventListener) {
        this.chatDeletedEventListener = chatDeleteEventListener;
    }

    @Override
    public void setOnUserStorageExceededEventListener(EventListener<Void> userStorageExceededEventListener) {
        this.userStorageExceededEventListener = userStorageExceededEventListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionEventListener) {
        this.messageHistoryBeyondPermissionEventListener = messageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void setJoinMeetActionListener(ActionListener<Meet> joinMeetActionListener) {
        this.joinMeetActionListener = joinMeetActionListener;
    }

    @Override
    public void setOnMissedCallClickedActionListener(ActionListener<User> missedCallClickedActionListener) {
        this.missedCallClickedActionListener = missedCallClickedActionListener;
    }

    /**
     * The value is read back through getChatMessageFilter.
     */
    @Override
    public void setChatMessageTextFilter(ChatMessageTextFilter chatMessageFilter) {
        this.chatMessageTextFilter = chatMessageFilter;
    }

    @Override
    public void setUploadFilesDataEventListener(EventListener<UploadFilesData> eventListener) {
        this.uploadFilesDataEventListener = eventListener;
    }

    @Override
    public void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> eventListener) {
        this.membersChangedEventListener = eventListener;
    }

    /**
     * The value is read back through get2FAActionListener.
     */
    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> actionListener) {
        this.twoFactorActionListener = actionListener;
    }

    /**
     * The value is read back through getOnTransactionButtonClickedListener.
     */
    @Override
    public void setOnTransactionButtonClickedActionListener(ActionListener<TransactionData> actionListener) {
        this.transactionButtonClickedActionListener = actionListener;
    }

    /**
     * Every getter below returns the stored value as is. That value is null if it was never set or
     * after cleanup.
     */
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public EventListener<Chat> getMoveFileEventListener() {
        return moveFileEventListener;
    }

    public ActionListener<User> getMemberAvatarClickedActionListener() {
        return memberAvatarClickedActionListener;
    }

    public ActionListener<User> getMemberAvatarLongClickedActionListener() {
        return memberAvatarLongClickedActionListener;
    }

    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    public EventListener<Void> getOnChatDeleteEventListener() {
        return chatDeletedEventListener;
    }

    public EventListener<Void> getOnUserStorageExceededEventListener() {
        return userStorageExceededEventListener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public ActionListener<Meet> getJoinMeetActionListener() {
        return joinMeetActionListener;
    }

    /**
     * Returns the filter stored by setChatMessageTextFilter.
     */
    public ChatMessageTextFilter getChatMessageFilter() {
        return chatMessageTextFilter;
    }

    public EventListener<UploadFilesData> getUploadFilesDataEventListener() {
        return uploadFilesDataEventListener;
    }

    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFactorActionListener;
    }

    public EventListener<List<ChangedChatMemberInfo>> getOnMembersChangedEventListener() {
        return membersChangedEventListener;
    }

    /**
     * Returns the listener stored by setOnTransactionButtonClickedActionListener.
     */
    public ActionListener<TransactionData> getOnTransactionButtonClickedListener() {
        return transactionButtonClickedActionListener;
    }

    /**
     * Returns the listener stored by setOnMissedCallClickedActionListener.
     */
    public ActionListener<User> getOnMissedCallClickedListener() {
        return missedCallClickedActionListener;
    }

    /**
     * Returns the same list object given to setExtraTabs, or null before that call or after
     * cleanup.
     */
    public List<ChatTab> getExtraTabs() {
        return extraTabs;
    }
}
