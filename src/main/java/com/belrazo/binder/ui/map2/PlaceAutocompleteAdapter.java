/*
 * Supplies autocomplete suggestions for the place search box from Tencent's suggestion service. On
 * success the callback builds one AutocompleteItem per suggestion, with id, title and coordinates,
 * and swaps the list into the base adapter's items. It then posts to a handler that refreshes the
 * list. MapLocationPicker creates it, sets its city and reads selected items by position.
 */
package com.belrazo.binder.ui.map2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Filterable;

import com.belrazo.binder.ui.location.AutocompleteAdapterBase;
import com.belrazo.util.Log;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.SuggestionResultObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Place suggestions from Tencent search. searchPlaces returns an empty list at once. The
 * callback later replaces results and refreshes the list.
 */
public class PlaceAutocompleteAdapter extends AutocompleteAdapterBase implements Filterable {

    private static final String TAG = AutocompleteAdapterBase.class.getSimpleName();
    private final String apiKey = "YOUR_TENCENT_MAP_KEY";
    private Context context;

    /**
     * Bound to the looper of the thread that creates the adapter, so notifyDataSetChanged runs
     * there and not in the search callback.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message code is not examined; any message triggers a refresh.
            notifyDataSetChanged();
        }
    };

    public PlaceAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }


    @Override
    public ArrayList<AutocompleteAdapterBase.AutocompleteItem> searchPlaces(CharSequence constraint) {
        TencentSearch tencentSearch = new TencentSearch(context);
        // constraint must be non-null, since toString is called on it directly.
        SuggestionParam suggestionParam = new SuggestionParam().keyword(constraint.toString());

        tencentSearch.suggestion(suggestionParam, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                if (response != null) {
                    List<SuggestionResultObject.SuggestionData> suggestionDatas = ((SuggestionResultObject) response).data;
                    ArrayList<AutocompleteItem> resultList = new ArrayList<AutocompleteItem>();

                    for (SuggestionResultObject.SuggestionData data : suggestionDatas) {
                        AutocompleteItem placeAutocomplete = new AutocompleteItem();
                        placeAutocomplete.id = data.id;
                        placeAutocomplete.title = data.title;
                        placeAutocomplete.lat = data.location.lat;
                        placeAutocomplete.lng = data.location.lng;
                        resultList.add(placeAutocomplete);
                    }
                    // The whole list is replaced, not merged, so each answer shows only its own
                    // suggestions. On failure the previous items remain.
                    items = resultList;
                    handler.sendEmptyMessage(1);//notify data changed
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.e(TAG, "getAutocomplete onFailure");
            }
        });

        // Always empty. Suggestions reach the adapter only through items.
        ArrayList<AutocompleteItem> resultList = new ArrayList<AutocompleteItem>();
        return resultList;
    }
}
