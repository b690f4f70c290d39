/*
 * View contract the favorites presenter drives: show the list, open one feed, or close the search
 * screen.
 */
package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface FavoritesView extends BaseView {

    void showFeeds(List<Feed> feeds);

    void showFeed(Feed feed);

    void closeSearch();
}
