package com.belrazo.binder.ui.feed;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface BookmarkListView extends BaseView {
    void showBinder(Board binder, Feed tag);

    void showDeletedDialog(Feed feed, boolean needRemove);

    void showFlow(Flow flow);

    void showFeedItem(TodoItem2 todoItem);

    void onAdded(List<Feed> feedList);

    /**
     * The presenter passes isDelete false for newly added favorites and true for a bookmark the
     * user removed.
     */
    void showBookmarksWithFlag(List<Feed> feedList, boolean isDelete);

    void stopRefreshing();

    void onUpdated(List<Feed> feedList);

    void onDeleted(List<Feed> deleted);
}
