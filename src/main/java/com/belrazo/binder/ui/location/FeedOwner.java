/*
 * Callbacks the map component uses to report to the location picker: readiness, loading state, the
 * nearby and searched places, the place at the map centre and the end of a snapshot.
 * LocationPickerFragment sends its result only after onScreenshotTaken has given it a path and
 * onCaptureFinished then arrives.
 */
package com.belrazo.binder.ui.location;

import com.belrazo.binder.ui.base.BasePresenter;

import java.util.ArrayList;

/**
 * The location picker screen, as the map component (the SearchView the app's UI factory
 * supplies) reports to it.
 */
public interface FeedOwner extends BasePresenter<Object, Object> {

    /**
     * LocationPickerFragment ignores Send until this has been called with true.
     */
    void setMapReady(boolean ready);

    void setSearchAdapter(AutocompleteAdapterBase adapter);

    void showLoadingIndicator();

    void hideLoadingIndicator();

    /**
     * A search for places near the map centre started; the old places are gone.
     */
    void onNearbySearchStart();

    /**
     * The places near the map centre, nearest first.
     */
    void updatePlaces(ArrayList<FeedItem> places);

    /**
     * The places matching the typed search.
     */
    void showSearchResults(ArrayList<FeedItem> places);

    /**
     * @param place           the place at the map centre
     * @param locationChanged whether the map moved to it
     * @param addressPending  whether its address is still being looked up
     */
    void updateLocation(FeedItem place, boolean locationChanged, boolean addressPending);

    /**
     * A snapshot of the map was saved.
     */
    void onScreenshotTaken(String imagePath, String thumbnailPath);

    /**
     * The place is chosen and its snapshot taken; the picker can finish.
     */
    void onCaptureFinished();
}
