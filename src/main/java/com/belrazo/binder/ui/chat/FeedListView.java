/*
 * Declares the callbacks a chat feed screen implements on top of BaseView, through which it
 * receives feed list changes, share, download and copy results, pending counts, members, bots,
 * typing and read status, and toolbar or progress states.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public abstract interface FeedListView
        extends BaseView {
    /**
     * This and the resource share and download error callbacks each take a numeric code plus a
     * message.
     */
    abstract void showPagesShareError(int code, String message);

    abstract void showReadStatus(BinderService3.BinderRef binderRef);

    abstract void showCopySuccess(Board targetBinder, boolean openTarget);

    abstract void shareResourceUrls(Feed feed, String viewUrl, String pictureUrl, String downloadUrl);

    abstract void sharePagesUrls(BinderFile file, List<Page> pages, String viewUrl, String pictureUrl, String downloadUrl);

    abstract void showMemberTyping(Member member, long timestamp);

    /**
     * Takes EntityBase, so any entity type can be the scroll target.
     */
    abstract void scrollToFeed(EntityBase entity);

    abstract void showBinderEmail(String email);

    abstract void startDownload(String downloadUrl, String subPath);

    /**
     * addFeeds, updateFeeds and removeFeeds each take a Feed list; FeedAdapter.getFeeds can
     * supply one without the loading marker.
     */
    abstract void addFeeds(List<Feed> feeds);

    abstract void setEnabled(boolean enabled);

    /**
     * Pairs a boolean flag with a feed list, like the other feed list callbacks taking a list of
     * Feed.
     */
    abstract void showFeedsWithFlag(boolean flag, List<Feed> feeds);

    /**
     * Pending invites, documents and transactions are each reported as a plain count.
     */
    abstract void showPendingInvites(int count);

    abstract void showResourceShareError(int code, String message);

    abstract void startRecording(Feed feed);

    abstract void updateFeeds(List<Feed> feeds);

    abstract void removeFeeds(List<Feed> feeds);

    abstract void showDownloadError(int code, String message);

    abstract void showPendingDocuments(int count);

    abstract void openWebappUrl(String url);

    abstract void showMembers(List<Member> members);

    abstract void showPendingTransactions(int count);

    abstract void showBots(List<Bot> bots);

    abstract void showProgress();

    abstract void hideProgress();

    abstract void onRefreshDone();

    abstract void showToolbar();

    abstract void hideToolbar();

    abstract void applyPrivileges();

    abstract void openTimeline();

    abstract void notifyChanged();

    abstract void showCopyError();

    abstract void onChatRequestResult();
}
