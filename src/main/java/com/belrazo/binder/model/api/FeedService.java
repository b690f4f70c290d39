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
public interface FeedService {
    void fetchFeeds(Callback<Collection<Feed>> callback);
    void fetchFavoriteFeeds(Callback<Collection<Feed>> callback);
    void postComment(Message2 comment, Callback<Void> callback);
    void setFeedType(Feed feed, int type, Callback<Void> callback);
    void setFavorite(Feed feed, boolean favorite, Callback<Void> cb);
    void deleteFeed(Feed feed, Callback<Void> callback);
    void moveFeed(Feed feed, Board2 board, Folder2 targetFolder, Callback<Void> callback);
    /**
     * updateFeedResource takes the same values plus an entity.
     */
    void updateFeedContent(Feed feed, String content, long expires, String title, Callback<Void> callback);
    void updateFeedResource(Feed feed, String content, long expires, String title, EntityBase entity, Callback<Void> callback);
    void updateFeedMeta(Feed feed, String tags, String title, List<String> watchers, Callback<Void> callback);
    /**
     * Clears whatever state the service holds.
     */
    void clear();

    /**
     * Registers a listener for feed changes of the given board.
     */
    void addFeedListener(Board board, FeedListener listener);
    void deleteComment(String binderId, String commentId, Callback<Void> callback);
    void updateComment(String commentId, String content, List<String> files, Callback<Void> callback);
    void updateCommentResource(String commentId, String content, List<String> files, EntityBase entity, Callback<Void> callback);
    void getFeedLink(Feed feed, Callback<String> callback);
    void setBookmarked(Feed feed, boolean isBookmarked, Callback<Void> callback);

    /**
     * Changes arrive as batches, one list per kind of change.
     */
    interface FeedListener {
        void onFeedsAdded(List<Feed> feeds);
        void onFeedsUpdated(List<Feed> feeds);
        void onFeedsDeleted(List<Feed> feeds);
    }
    /**
     * Looks up a feed by its id.
     */
    Feed getFeedById(String feedId);

    void createTodo(String id, String content, List<String> attachments, Callback<TodoItem2> callback);
}
