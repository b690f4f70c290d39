// Stand-in for Google Places' GeoDataApi (not served): autocomplete that answers at once with no predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.concurrent.TimeUnit;

public class GeoDataApi {

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        final AutocompletePredictionBuffer result = new AutocompletePredictionBuffer(Status.RESULT_SUCCESS);
        return new PendingResult<AutocompletePredictionBuffer>() {
            private boolean canceled;

            @Override
            public AutocompletePredictionBuffer await() {
                return result;
            }

            @Override
            public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
                return result;
            }

            @Override
            public void cancel() {
                canceled = true;
            }

            @Override
            public boolean isCanceled() {
                return canceled;
            }

            @Override
            public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback) {
                // The callback runs at once inside this call, while Play services posts it later
                // to the main thread.
                if (!canceled) {
                    callback.onResult(result);
                }
            }

            @Override
            public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback, long time,
                    TimeUnit unit) {
                setResultCallback(callback);
            }
        };
    }
}
