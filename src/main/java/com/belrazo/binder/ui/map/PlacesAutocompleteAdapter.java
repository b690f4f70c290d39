/*
 * Supplies autocomplete rows by querying the Places GeoDataApi with the stored bounds and filter,
 * and copies each prediction's place id and full text into an AutocompleteItem. searchPlaces
 * blocks the calling thread until the query finishes or 60 seconds pass. The GoogleApiClient must
 * already be connected, or no query is made.
 */
package com.belrazo.binder.ui.map;

import android.content.Context;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belrazo.binder.ui.location.AutocompleteAdapterBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlacesAutocompleteAdapter extends AutocompleteAdapterBase implements Filterable {
    private final static String TAG = AutocompleteAdapterBase.class.getSimpleName();

    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    private GoogleApiClient apiClient;

    /**
     * The client, bounds and filter are kept as given and used unchanged by every later
     * searchPlaces call.
     */
    public PlacesAutocompleteAdapter(Context context, int textViewResourceId,
            GoogleApiClient googleApiClient,
            LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, textViewResourceId);
        this.apiClient = googleApiClient;
        this.bounds = bounds;
        this.filter = filter;
    }

    /**
     * Takes effect from the next searchPlaces call; a query already waiting keeps the old bounds.
     */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public ArrayList<AutocompleteItem> searchPlaces(
            CharSequence constraint) {
        // Retrieve the autocomplete results.
        ArrayList<AutocompleteItem> resultList = null;
        // Returns null when the client is not connected or the call fails, and an empty list when
        // the query succeeds with no predictions.
        if (apiClient.isConnected()) {
            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(apiClient, constraint.toString(),
                            bounds, filter);

            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60,
                    TimeUnit.SECONDS);
            // The buffer must be released on each path that obtained it, including this failure
            // path, to free its data.
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                autocompletePredictions.release();
                return null;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");
            // Copy the results into our own data structure before the buffer is released.

            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // Sized to the prediction count so the copy loop needs no resizing.
            resultList = new ArrayList<AutocompleteItem>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Passing null to getFullText asks for plain text without style spans.
                resultList.add(new AutocompleteItem(prediction.getPlaceId(),
                        prediction.getFullText(null)));
            }
            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();

        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
        }
        // The returned list holds copies only, so it stays usable after the buffer has been
        // released.
        return resultList;
    }

}
