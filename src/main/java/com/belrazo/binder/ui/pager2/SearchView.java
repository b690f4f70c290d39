package com.belrazo.binder.ui.pager2;

import android.content.Context;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.ui.base.FragmentCallbacks;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.location.FeedItem;
import com.belrazo.binder.ui.location.FeedOwner;

/**
 * Search screen contract, typed to FeedOwner and LocationPickerFragment. loadFeeds delivers its results
 * through the given async callback, and showPage and hidePage take the holder to show or hide.
 */
public interface SearchView extends FragmentCallbacks<FeedOwner, LocationPickerFragment> {
    void showFeed(FeedItem feed);
    void loadFeeds(Context context, Callbacks.AsyncCallback<FeedItem> callback);
    void showPage(LocationPickerFragment feedHolder);
    void hidePage(LocationPickerFragment feedHolder);
    void selectTab(int tab);
    void hideKeyboard();
    void refresh();
    void search(String keyword);
    void showProgress();
}
