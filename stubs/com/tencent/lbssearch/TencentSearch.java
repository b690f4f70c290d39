// Stand-in for the old Tencent lbssearch API (not served): every search finds nothing.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.lbssearch.object.result.SuggestionResultObject;

import org.apache.http.Header;

import java.util.ArrayList;

public class TencentSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    /** Reports an address result with no address. */
    public void geo2address(Geo2AddressParam param, HttpResponseListener listener) {
        // Unlike the real SDK, which queries its web service, this stub sends nothing and always
        // reports a null result.
        deliver(new Geo2AddressResultObject(), listener);
    }

    public void search(SearchParam param, HttpResponseListener listener) {
        // This stub ignores the parameters and always returns an empty list.
        SearchResultObject result = new SearchResultObject();
        result.data = new ArrayList<>();
        deliver(result, listener);
    }

    public void suggestion(SuggestionParam param, HttpResponseListener listener) {
        SuggestionResultObject result = new SuggestionResultObject();
        result.data = new ArrayList<>();
        deliver(result, listener);
    }

    /** Answers on the main thread, after the caller has returned, as the service would. */
    private void deliver(final BaseObject result, final HttpResponseListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(200, new Header[0], result);
            }
        });
    }
}
