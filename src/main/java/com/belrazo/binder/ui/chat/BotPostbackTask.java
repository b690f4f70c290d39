/*
 * Builds a bot postback event from a feed, the current user and the given text and payload,
 * serializes it to JSON with Gson, and POSTs it to the board's callback URL under the given
 * domain. doInBackground runs postBack on a background thread, but the HTTP call itself is queued
 * on OkHttp's dispatcher. The returned status therefore reflects only the check on the feed's view
 * token, never the server's answer. onPostExecute then hides the view's loading state and shows a
 * warning toast when that status is 20.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Route;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class BotPostbackTask extends AsyncTask {
    /**
     * Constructor arguments are kept unchanged until doInBackground passes them to postBack; view
     * may be null and is checked before each use.
     */
    String text;
    String payload;
    BaseView view;
    String clientId;
    String domain;
    Feed feed;
    private static final String LOG_TAG = BotPostbackTask.class.getSimpleName();

    public BotPostbackTask(Feed feed, String text, String payload, String clientId, String domain, BaseView view) {
        this.feed = feed;
        this.text = text;
        this.payload = payload;
        this.view = view;
        this.clientId = clientId;
        this.domain = domain;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return postBack(feed, text, payload, clientId, domain);
    }

    @Override
    protected void onPostExecute(Object o) {
        if (view != null) {
            view.hideLoading();
        }
// The cast holds because doInBackground returns postBack's Integer, which is 20 without a view
// token and 0 otherwise.
if( (Integer)o == 20){
     if (view!=null){
         view.showToast(BinderAppDelegate.getBrandedString(R.string.warning_bot_unistalled));
     }
}
        super.onPostExecute(o);
    }


    public Integer postBack(Feed feed, String text, String payload, String clientId, String domain) {
        Integer botStatus = 0;
        String viewTokenToken = feed.getViewTokensToken();
        if (viewTokenToken == null) {
            return 20;
        }
        // Example: board id "B1" and feed sequence 7 give domain + "/board/B1/callback/7".
        String botCallbackUrl = domain + "/board/" + feed.getBoardId() + "/callback/" + feed.getFeedSequence();
        BotUser botUser = new BotUser();
        botUser.userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        botUser.userName = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();

        BotPostback botPostback = new BotPostback();
        botPostback.text = text;
        // Gson omits null fields by default, so mapping a null payload to "" keeps the payload key
        // in the JSON.
        botPostback.payload = payload == null ? "" : payload;

        BotTarget botTarget = new BotTarget();
        botTarget.id = feed.getBoardId();
        botTarget.type = "binder";

        BotEvent botEvent = new BotEvent();
        botEvent.timestamp = String.valueOf(System.currentTimeMillis());
        botEvent.user = botUser;
        botEvent.postback = botPostback;
        botEvent.target = botTarget;

        BotData botData = new BotData();
        botData.feedId = String.valueOf(feed.getFeedSequence());
        botData.binderId = feed.getBoardId();
        botData.type = "bot_postback";
        // A feed without an actor sends an empty bot name instead of failing.
        botData.botName = feed.getActor() == null ? "" : feed.getActor().getGroupId();
        botData.clientId = clientId;
        botData.event = botEvent;

        // A fresh client is built on every call, so a proxy change in ProxyConfig takes effect on
        // the next postback.
        OkHttpClient.Builder httpsBuilder = new OkHttpClient.Builder();
        if (ProxyConfig.getInstance().getNetworkProxy() != null) {
            httpsBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyConfig.getInstance().getNetworkProxy().proxy, ProxyConfig.getInstance().getNetworkProxy().port)));
            // On a proxy challenge this re-reads ProxyConfig and adds a Basic Proxy-Authorization
            // header only if both name and pass are non-empty; otherwise it returns a plain copy
            // of the request.
            httpsBuilder.proxyAuthenticator(new okhttp3.Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, Response response) throws IOException {
                    if (ProxyConfig.getInstance().getNetworkProxy() != null &&
                            !TextUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().name) &&
                            !TextUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().pass)) {
                        String credential = okhttp3.Credentials.basic(ProxyConfig.getInstance().getNetworkProxy().name, ProxyConfig.getInstance().getNetworkProxy().pass);
                        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                    }
                    return response.request().newBuilder().build();
                }
            });
        }
        OkHttpClient okHttpClient = httpsBuilder.build();

        com.google.gson.Gson gson = new com.google.gson.Gson();
        String content = gson.toJson(botData);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), content);

        // %1s pads only to width 1, so the values appear unchanged, e.g. user "u1" and token "t"
        // give "c_user=u1; token=t;".
        Request request = new Request.Builder().addHeader("Cookie", String.format("c_user=%1s; token=%2s;", feed.getCurrentUserId(), feed.getCurrentUserToken())).url(botCallbackUrl).post(body).build();

        okhttp3.Call call = okHttpClient.newCall(request);
        // enqueue returns at once; the callbacks run later on an OkHttp thread and only log.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e(LOG_TAG, "botPostBack Exception:" + e.getMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response)
                    throws IOException {
                Log.d(LOG_TAG, "botPostBack result:" + response);
                // Closing the body releases the connection back to the client.
                response.body().close();
            }
        });
        return botStatus;
    }

    class BotUser {
        String userId;
        String userName;
    }

    class BotPostback {
        String text;
        String payload;
    }

    class BotTarget {
        String id;
        String type;
    }

    class BotEvent {
        BotPostback postback;
        BotUser user;
        String timestamp;
        BotTarget target;
    }

    /**
     * Root of the JSON body; Gson uses the field names as keys, so renaming a field changes what
     * the server receives.
     */
    class BotData {
        String feedId;
        String binderId;
        String type;
        String botName;
        String clientId;
        BotEvent event;
    }
}
