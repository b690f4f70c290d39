package com.belrazo.binder.ui.pager2;

import android.content.Context;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.ui.base.FragmentCallbacks;
import com.belrazo.binder.ui.feeds.FeedHolder;
import com.belrazo.binder.ui.feeds.FeedItem;
import com.belrazo.binder.ui.feeds.FeedOwner;

/**
 * Search screen contract, typed to FeedOwner and FeedHolder. loadFeeds delivers its results
 * through the given async callback, and showPage and hidePage take the holder to show or hide.
 */
public interface SearchView extends FragmentCallbacks<FeedOwner, FeedHolder> {
    void showFeed(FeedItem feed);
    void loadFeeds(Context context, Callbacks.AsyncCallback<FeedItem> callback);
    void showPage(FeedHolder feedHolder);
    void hidePage(FeedHolder feedHolder);
    void selectTab(int tab);
    void hideKeyboard();
    void refresh();
    void search(String keyword);
    void showProgress();
}
