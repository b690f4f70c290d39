/*
 * Presenter contract the fragment calls: loading feeds, ending refresh, removing a bookmark, and
 * opening a feed's binder or flow.
 */
package com.belrazo.binder.ui.feed;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter;

public interface HighlightsPresenter extends BasePresenter<BookmarkListView, Void> {

    void loadFeeds();

    void stopRefreshing();

    void removeBookmark(Feed feed);

    void openBinder(Feed feed);

    void openFlow(Feed feed);
}
