/*
 * Fetches place suggestions for typed text from the Tencent location search service and shows them
 * through the AutocompleteAdapterBase list. searchPlaces starts an asynchronous suggestion request
 * and returns an empty list at once. When the request succeeds, the listener maps each suggestion
 * to an AutocompleteItem, replaces the inherited items field, and sends a message to the handler,
 * which calls notifyDataSetChanged. Failures are only logged, so the list keeps whatever items it
 * showed before.
 */
package com.belrazo.binder.ui.location.map;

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

public class PlaceAutocompleteAdapter extends AutocompleteAdapterBase implements Filterable {
    private static final String TAG = AutocompleteAdapterBase.class.getSimpleName();
    private final String apiKey = "YOUR_TENCENT_MAP_KEY";

    private Context context;

    public PlaceAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
     * notifyDataSetChanged runs on that thread whichever thread delivers the search result.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataSetChanged();
        }

    };

    /**
     * The return value is always an empty list; real results arrive later through items and the
     * handler.
     */
    @Override
    public ArrayList<AutocompleteItem> searchPlaces(CharSequence constraint) {

        TencentSearch tencentSearch = new TencentSearch(context);
        //需要创建检索条件对象，并配置检索条件

        SuggestionParam suggestionParam = new SuggestionParam().keyword(constraint.toString());
        tencentSearch.suggestion(suggestionParam, new HttpResponseListener() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject response) {
                // A null response returns without touching items or sending a refresh.
                if (response == null) {
                    return;
                }
                // The cast relies on suggestion requests answering with a SuggestionResultObject.
                SuggestionResultObject suggestionResultObject = (SuggestionResultObject) response;
                List<SuggestionResultObject.SuggestionData> suggestionDatas = suggestionResultObject.data;
                ArrayList<AutocompleteItem> resultList = new ArrayList<>();
                for (SuggestionResultObject.SuggestionData data : suggestionDatas) {
                    AutocompleteItem placeAutocomplete = new AutocompleteItem();
                    placeAutocomplete.id = data.id;
                    placeAutocomplete.title = data.title;
                    placeAutocomplete.lat = data.location.lat;
                    placeAutocomplete.lng = data.location.lng;

                    resultList.add(placeAutocomplete);
                }
                // Replaces the whole list rather than appending, so each successful response
                // overwrites the items from any earlier one.
                items = resultList;
                // The message code 1 is not read by handleMessage; any message triggers the
                // refresh.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.e(TAG, "getAutocomplete onFailure");
            }
        });

        // A fresh empty list goes back to the caller before the request completes.
        ArrayList<AutocompleteItem> resultList = new ArrayList<>();
        return resultList;
    }

}
