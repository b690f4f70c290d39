/*
 * Receives JSON strings posted from page JavaScript and turns an open-app request into a call to
 * the bound view's openNewUrl.
 */
package com.belrazo.binder.ui.webapp;

import android.webkit.JavascriptInterface;

import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsMessageHandler {
    private static final String TAG = JsMessageHandler.class.getSimpleName();

    private final WebAppContract.View2 view;

    JsMessageHandler(WebAppContract.View2 view) {
        this.view = view;
    }

    @JavascriptInterface
    public void onMessagePosted(String s) {
        Log.d(TAG, "onMessagePosted: message={}", s);
        try {
            JSONObject jsonObject = new JSONObject(s);
            String action = jsonObject.getString("action");
            if (!"openApp".equals(action)) {
                Log.w(TAG, "Malformed message, action is not {}", "openApp");
            }

            JSONObject dataObject = jsonObject.getJSONObject("data");
            if (dataObject != null) {
                String title = dataObject.getString("title");
                String url = dataObject.getString("url");
                view.openNewUrl(url, title);
            } else {
                Log.w(TAG, "onMessagePosted: invalid message={}", s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
