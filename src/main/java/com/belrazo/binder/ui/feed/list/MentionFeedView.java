package com.belrazo.binder.ui.feed.list;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface MentionFeedView extends BaseView {
    void replaceFeeds(List<Feed> feeds);

    /**
     * The presenter passes needScroll as true after a removal and false for items loaded by the
     * listener.
     */
    void addFeeds(List<Feed> feeds, boolean needScroll);

    void openFlow(Flow flow);

    void updateFeed(Feed feed, boolean needNotify);

    void updateFeeds(List<Feed> feeds);

    void setHighlightsVisible(boolean visible);

    void hideLoading();

    void removeFeedItems(List<Feed> feeds);

    void openBinderFeed(Board userBinder, Feed feed);

    void openFlowItem(TodoItem2 todo);
}
