package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.ShareHelper;

import java.util.List;

public abstract interface FeedView extends BasePresenter<FeedListView, Board> {
    abstract void importSharedItems(Board board);

    abstract void showFeedWithHeader(Feed feed, Board board, long timestamp);

    abstract void shareResource(Feed feed, Resource resource);

    /**
     * Carries the recorded file path and duration together with the feed that holds the audio.
     */
    abstract void sendVoiceMessage(Feed audioFeed, String filePath, long duration, String description);

    abstract void updateTextMessage(Feed feed, String text, List<String> mentionedUserIds);

    abstract void addTodoWithFeedResource(Feed feed, String name, List<String> mentionedUserIds);

    abstract void setFeedFlag(Feed feed, boolean flagged);

    abstract void shareFilePages(BinderFile file, List<Page> pages);

    abstract void setFlowFlag(Flow flow, boolean flagged);

    abstract void setForwardTodo(TodoItem2 todo);

    abstract void updateDescription(String des);

    abstract void createUrlFile(String url, Folder2 folder, String name);

    abstract void downloadResource(String url, Resource resource);

    /**
     * clientUuid and mentionedUserIds travel with the text, while mediaPath and mediaLength
     * describe attached media.
     */
    abstract void sendTextMessage(String text, String mediaPath, long mediaLength, String clientUuid, List<String> mentionedUserIds);

    abstract void createTodo(String title, String description, List<String> mentionedUserIds);

    /**
     * Completion is reported through the ShareHelper.DownloadListener2 passed in rather than a
     * return value.
     */
    abstract void downloadFile(String url, String destFileDir, String destFileName, ShareHelper.DownloadListener2 listener);

    /**
     * Takes the view, picture and download URLs of a share request.
     */
    abstract boolean handleShareUrls(String viewUrl, String pictureUrl, String downloadUrl);

    abstract void createTodoFromMessage(String message, List<String> mentionedUserIds);

    abstract void downloadPages(String url, List<Page> pages, boolean isOriginal);

    abstract boolean isHandled(Member member);

    /**
     * Takes the same parameters as BotPostbackTask.postBack: a feed, text, payload, client id and
     * domain.
     */
    abstract void sendBotPostback(Feed feed, String text, String payload, String clientId, String domain);

    abstract void deleteFeed(Feed feed, boolean withResource);

    abstract void startCall(Member callee);

    abstract void showError(String errMsg);

    /**
     * setLoading takes a flag, while showLoading below takes none.
     */
    abstract void setLoading(boolean loading);

    abstract void markAsRead();

    abstract void deletePages(Feed feed);

    abstract void updatePageComment(Feed feed, String text, List<String> userIds);

    abstract void setOnHold(boolean isHold);

    /**
     * Returns a boolean for a code and message, unlike the void error callbacks on FeedListView.
     */
    abstract boolean handleError(int code, String message);

    abstract void openBinderEmail();

    abstract void copyFeedResource(Feed feed);

    abstract void updateTodoComment(Feed feed, String text, List<String> mentionedUserIds);

    abstract void cancelUploading(Feed feed);

    abstract void updateFlowComment(Feed feed, String text, List<String> userIds);

    abstract void deletePureTodo(Feed feed);

    abstract void deleteReply(Feed feed);

    abstract void copyFiles(List<BinderFile> files);

    abstract void deleteFlowAttachment(Feed feed);

    abstract void copyPages(List<Page> pages);

    abstract void deletePageComment(Feed feed);

    abstract void deleteTodoComment(Feed feed);

    abstract void showLoading();

    abstract void deleteTodoAttachment(Feed feed);

    abstract boolean handleAddFiles();

    abstract void showFeedOpen(Feed feed);

    /**
     * Each can query here and below takes no arguments and returns a boolean, while
     * getMemberPrivileges exposes the privileges object itself.
     */
    abstract boolean canWrite();

    abstract void showFeedClose(Feed feed);

    abstract void retrieveMembers();

    /**
     * Returns the same MemberPrivileges type that FeedAdapter.setMemberPrivileges receives.
     */
    abstract MemberPrivileges getMemberPrivileges();

    abstract boolean canPost();

    abstract boolean isOwnerDelegateEnabled();

    abstract boolean canAddFile();

    abstract boolean canCopyMove();

    abstract boolean canShare();

    abstract boolean canShowTodo();

    abstract void cancelDownload();
}
