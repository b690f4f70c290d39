// Stand-in for the old Tencent lbssearch API (not served): receives a search result or failure.
package com.tencent.lbssearch.httpresponse;

import org.apache.http.Header;

public interface HttpResponseListener {
    void onSuccess(int statusCode, Header[] headers, BaseObject result);

    void onFailure(int statusCode, Header[] headers, String response, Throwable error);
}
