package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.vo.InviteeVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation screen (BinderFragment) as ConversationPresenter drives it. The calls with a
 * default body are updates the screen may leave out.
 */
public interface ChatView extends BaseView, TodoDetailFragment.OnOpenTodoListener {

    /**
     * The binder is loaded.
     */
    void onReady();

    void setTitle(String title);

    void setCoverPath(String coverPath);

    void setUnreadCount(int count);

    void setShowTodo(boolean isShowTodo);

    void setToolbarVisible(boolean visible);

    void setBusy(boolean visible);

    void onTabsEnabledChanged(boolean isEnable);

    void selectChatTab();

    void openInbox();

    void openFeed(Feed feed);

    void openFlow(Flow flow);

    void openPage(Page page);

    void openTodoPreview(TodoItem todo);

    void onTodoSelected(TodoItem todo, boolean isShowPagePreview);

    /**
     * A to-do tapped in the screen's to-do list is selected.
     */
    @Override
    default void onTodoClicked(TodoItem todo, boolean isShowPagePreview) {
        // Forwards both arguments unchanged, so an implementation overrides onTodoSelected only
        // and listener taps reach it there; overriding onTodoClicked instead would bypass
        // onTodoSelected.
        onTodoSelected(todo, isShowPagePreview);
    }

    void showTodoDetail(TodoItem2 todo);

    void scrollToTodo(TodoItem2 todo);

    /**
     * Opens the item of the given type ("flow", "todo", "feed", "page") with that sequence.
     */
    void openItem(String type, long id);

    void applyPendingTargets();

    void onFileSelected(BinderFile file);

    void showImportProgress();

    void dismissImportDialog();

    void showInviteSent();

    void onInviteFailed(int errorCode, String message);

    void onInviteDismissed();

    /**
     * Shows the starting progress of a meet.
     */
    void showStarting();

    /**
     * Shows the connecting progress of a call.
     */
    void showConnecting();

    /**
     * The meet with this session key started; opens it.
     */
    void openSession(String sessionKey);

    void navigateToAudioCall(Member member);

    void scheduleMeeting(ArrayList<InviteeVO> invitees);

    /**
     * Lets the user pick whom of the members to meet with.
     */
    void scheduleMeetingWithMembers(List<Member> members);

    void showError(int errorCode, String errorMsg);

    void onChatCleared();

    void onChatDeleted();

    void closeView();

    default void showProgress2() {
    }

    default void setBinderOptionsVisible(boolean visible) {
    }

    default void setCallButtonVisible(boolean visible) {
    }

    default void setCallEnabled(boolean enabled) {
    }

    default void onCallFailed() {
    }

    default void showOwnerDelegate() {
    }

    default void hideOwnerDelegate() {
    }

    default void refreshBinderInfo() {
    }

    default void refreshBinderDetails() {
    }

    default void refreshBinderMenu() {
    }

    default void reloadFeeds() {
    }

    default void refreshFeed(Feed feed, long sequence) {
    }

    default void updateMemberCount(int count) {
    }

    default void setMemberVOs(ArrayList<ObjectItemVO> members) {
    }
}
