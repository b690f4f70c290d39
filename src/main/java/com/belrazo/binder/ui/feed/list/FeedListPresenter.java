/*
 * Lists the requests the mention feed screen makes of its presenter: refresh, stop refreshing,
 * remove a feed, and open a feed or its binder.
 */
package com.belrazo.binder.ui.feed.list;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter;

public interface FeedListPresenter extends BasePresenter<MentionFeedView, Void> {
    void refresh();

    void removeFeed(Feed feed);

    void stopRefresh();

    void openFeed(Feed feed);

    void openBinder(Feed feed);
}
