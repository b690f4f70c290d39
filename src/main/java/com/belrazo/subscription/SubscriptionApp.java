/*
 * A thin view over the client's property store for one app id. Each getter reads the stored
 * property at call time, so results follow store updates, and the object holds nothing but the id.
 * read turns an absent client or an empty value into null. downloadCover asks the client to
 * retrieve the cover property and relays its answers to a CoverDownloadCallback, after which
 * getCover yields the stored path.
 */
package com.belrazo.subscription;

import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.Arrays;
import java.util.UUID;

/**
 * An app the user subscribed to, read from the client's store under the app's id.
 */
public class SubscriptionApp {

    /**
     * Pending answers report progress in bytes; a final answer reports either success or an error
     * code.
     */
    public interface CoverDownloadCallback {
        void onProgress(long received, long total);

        void onDownloaded();

        void onFailed(int error);
    }

    private final String id;

    public SubscriptionApp(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return read("name");
    }

    public boolean isActive() {
        IsdkClient client = ClientProvider.getInstance();
        return client != null && client.getBooleanProperty(id, "", "is_active");
    }

    public boolean hasUnreadFeed() {
        IsdkClient client = ClientProvider.getInstance();
        return client != null && client.getBooleanProperty(id, "", "has_unread_feed");
    }

    /**
     * The newest post, or null when the app has none.
     */
    public Article getLatestFeed() {
        // An empty or missing title means there is no post, so the time is never read.
        String title = read("latest_feed_title");
        if (title == null) {
            return null;
        }
        IsdkClient client = ClientProvider.getInstance();
        // A non-null title implies read found a client, so the client is present here.
        return new Article(title, client.getLongProperty(id, "", "latest_feed_time"));
    }

    /**
     * Local path of the downloaded cover; empty until downloadCover has finished.
     */
    public String getCover() {
        String path = read("cover");
        // Empty rather than null, so callers can use the path without a null check.
        return path != null ? path : "";
    }

    /**
     * Downloads the cover into the store; getCover gives its path afterwards.
     */
    public void downloadCover(final CoverDownloadCallback callback) {
        IsdkClient client = ClientProvider.getInstance();
        // Without a client, the callback fails at once with -1 and no request is sent.
        if (client == null) {
            if (callback != null) {
                callback.onFailed(-1);
            }
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(id);
        // Asks for the single property "cover" of this app's object.
        req.addParam("properties", Arrays.asList("cover"));
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // A null callback still sends the request; its answers are then dropped.
                if (callback == null) {
                    return;
                }
                // A pending answer carries byte counts, for example bytes 4096 of total_bytes
                // 16384; a pending answer without data reports nothing.
                if (response.isPending()) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        callback.onProgress(data.getLong("bytes"), data.getLong("total_bytes"));
                    }
                } else if (response.isSuccess()) {
                    callback.onDownloaded();
                } else {
                    callback.onFailed(response.getErrorCode());
                }
            }
        });
    }

    /**
     * Prefers the newest post's time. An app without a post falls back to updated_time, and to 0
     * when there is no client.
     */
    long getTimeStamp() {
        Article latest = getLatestFeed();
        if (latest != null) {
            return latest.getTimestamp();
        }
        IsdkClient client = ClientProvider.getInstance();
        return client != null ? client.getLongProperty(id, "", "updated_time") : 0;
    }

    private String read(String name) {
        IsdkClient client = ClientProvider.getInstance();
        String value = client != null ? client.getStringProperty(id, "", name) : null;
        return TextUtils.isEmpty(value) ? null : value;
    }
}
