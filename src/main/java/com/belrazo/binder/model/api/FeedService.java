package com.belrazo.binder.model.api;

import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.Collection;
import java.util.List;

/**
 * abstraction of the service providing feed messages
 */
public interface FeedService extends Callbacks {
    /**
     * No other method takes the source binder, so the binder given here is the only one the
     * service is told about.
     */
    void init(Board2 binder, FeedListener listener);
    void fetchFeeds(AsyncCallback<Collection<Feed>> callback);
    /**
     * These two subscriptions take a Callback, while fetchFeeds takes an AsyncCallback.
     */
    void subscribeAllFeeds(Callback<Collection<Feed>> callback);
    void subscribePendingInvites(Callback<Collection<Feed>> callback);
    /**
     * Returns its Feed directly instead of through a callback; the result type matches the
     * audioFeed parameter of sendVoiceMessage.
     */
    Feed createVoiceMessageFeed(String filePath);
    void sendVoiceMessage(Feed audioFeed, String filePath, long duration, String description, Callback<Void> callback);
    /**
     * Same as the overload above plus an EntityBase argument; the two sendTextMessage overloads
     * follow the same pattern.
     */
    void sendVoiceMessage(Feed audioFeed, String filePath, long duration, String description, EntityBase baseObject, Callback<Void> callback);
    void sendTextMessage(String text, String richText, List<String> mentionedUserIds, AsyncCallback<Void> callback);
    void sendTextMessage(String text, String richText, List<String> mentionedUserIds, EntityBase baseObject, AsyncCallback<Void> callback);
    void updateTextMessage(Feed feed, String text, String richText, List<String> mentionedUserIds, Callback<Void> callback);
    void createInstantComment(String text, String richText, Callback<Void> callback);
    /**
     * Takes an AsyncCallback, like fetchFeeds and sendTextMessage, while most other operations
     * take a Callback.
     */
    void setFavorite(Feed feed, boolean favorite, AsyncCallback<Void> cb);
    void setFeedStatus(Feed feed, int status, Callback<Void> callback);
    void deleteFeed(Feed feed, boolean withResource, Callback<Void> callback);
    void cancelUploadingFeed(Feed feed, Callback<Void> callback);
    void copyFeedResource(Feed feed, Board binder, Folder2 destFolder, Callback<Void> callback);
    /**
     * Ends the feed subscriptions the service holds.
     */
    void cleanup();
    void deleteComment(Message2 comment, Callback<Void> callback);
    void createWebappToken(Feed feed, Callback<String> callback);

    /**
     * Each method receives one batch of feeds for a single kind of change.
     */
    interface FeedListener {
        void onFeedsAdded(List<Feed> feeds);
        void onFeedsUpdated(List<Feed> feeds);
        void onFeedsDeleted(List<Feed> feeds);
    }

    void createTodo(String title, String description, List<String> mentionedUserIds, Callback<TodoItem2> callback);
}
