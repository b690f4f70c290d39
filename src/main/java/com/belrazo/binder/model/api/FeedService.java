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
    void init(Board2 binder, FeedListener listener);
    void fetchFeeds(AsyncCallback<Collection<Feed>> callback);
    void subscribeAllFeeds2(Callback<Collection<Feed>> callback);
    void subscribePendingInvites2(Callback<Collection<Feed>> callback);
    Feed createVoiceMessageFeed2(String filePath);
    void sendVoiceMessage3(Feed audioFeed, String filePath, long duration, String description, Callback<Void> callback);
    void sendVoiceMessage2(Feed audioFeed, String filePath, long duration, String description, EntityBase baseObject, Callback<Void> callback);
    void sendTextMessage3(String text, String richText, List<String> mentionedUserIds, AsyncCallback<Void> callback);
    void sendTextMessage2(String text, String richText, List<String> mentionedUserIds, EntityBase baseObject, AsyncCallback<Void> callback);
    void updateTextMessage2(Feed feed, String text, String richText, List<String> mentionedUserIds, Callback<Void> callback);
    void createInstantComment(String text, String richText, Callback<Void> callback);
    void setFavorite2(Feed feed, boolean favorite, AsyncCallback<Void> cb);
    void setFeedStatus2(Feed feed, int status, Callback<Void> callback);
    void deleteFeed2(Feed feed, boolean withResource, Callback<Void> callback);
    void cancelUploadingFeed2(Feed feed, Callback<Void> callback);
    void copyFeedResource2(Feed feed, Board binder, Folder2 destFolder, Callback<Void> callback);
    /**
     * Ends the feed subscriptions the service holds.
     */
    void cleanup();
    void deleteComment2(Message2 comment, Callback<Void> callback);
    void createWebappToken2(Feed feed, Callback<String> callback);

    /**
     * Changes arrive as batches, one list per kind of change.
     */
    interface FeedListener {
        void onFeedsAdded(List<Feed> feeds);
        void onFeedsUpdated(List<Feed> feeds);
        void onFeedsDeleted(List<Feed> feeds);
    }

    void createTodo2(String title, String description, List<String> mentionedUserIds, Callback<TodoItem2> callback);
}
