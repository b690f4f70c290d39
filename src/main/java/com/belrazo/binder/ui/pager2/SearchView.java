package com.belrazo.binder.ui.pager2;

import android.content.Context;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.ui.base.FragmentCallbacks;
import com.belrazo.binder.ui.location.LocationPickerFragment;
import com.belrazo.binder.ui.location.FeedItem;
import com.belrazo.binder.ui.location.FeedOwner;

/**
 * Search screen contract, typed to FeedOwner and LocationPickerFragment. loadCurrentPlace delivers its results
 * through the given async callback, and onPause and onStop take the fragment that pauses or stops.
 */
public interface SearchView extends FragmentCallbacks<FeedOwner, LocationPickerFragment> {
    void showPlace(FeedItem place);
    void loadCurrentPlace(Context context, Callbacks.AsyncCallback<FeedItem> callback);
    void onPause(LocationPickerFragment fragment);
    void onStop(LocationPickerFragment fragment);
    void selectSuggestion(int position);
    void ignoreNextCameraMove();
    void takeSnapshot();
    void search(String keyword);
    void moveToCurrentLocation();
}
