/*
 * Fetches an entity's favorites list as a RETRIEVE_LIST request and hands the replies to
 * subclasses to parse. subscribeChanges must run first to set the entity. retrieveFavorites then
 * drops any outstanding listener, registers a new one under a fresh request id and sends the
 * request, routing the direct response to handleFeedsResponse and later updates to
 * handleFeedsEvent. cleanup empties the subclass-visible maps and unregisters the listener.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractFavoriteFeedsRepository implements FolderService {
    private static final String TAG = AbstractFavoriteFeedsRepository.class.getSimpleName();

    protected IsdkClient client = ClientProvider.getInstance();
    protected Map<String, Feed> feedsById = new HashMap<>();
    protected Map<String, String> feedIdsByName = new HashMap<>();

    protected EntityBase entity;
    protected ChangeListener callback;

    /**
     * Id of the one listener currently registered with client; null or empty means none.
     */
    private String pendingRequestId;

    @Override
    public <T extends EntityBase> void subscribeChanges(T entity, ChangeListener listener) {
        this.entity = entity;
        this.callback = listener;
    }

    @Override
    public void retrieveFavorites(final AsyncCallback<List<Feed>> callback) {
        // Without an entity this returns without calling callback, so the caller gets no reply.
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // The previous id is unregistered first, so at most one favorites listener per object is
        // registered, and replies to an older request are no longer routed to this object's
        // handlers.
        cancelPendingRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        pendingRequestId = UUID.randomUUID().toString();
        // Registered before sendRequest so the listener is in place when the response arrives.
        client.registerListener(pendingRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFeedsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleFeedsEvent(response);
            }
        });
        req.setRequestId(pendingRequestId);
        req.setObjectId(entity.getObjectId());
        req.setDetailed(true);
        req.addParam("property", "favorites");
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        client.sendRequest(req);
    }

    protected abstract void handleFeedsResponse(ApiResponse response, AsyncCallback<List<Feed>> callback);
    protected abstract void handleFeedsEvent(ApiResponse response);

    @Override
    public void unfavoriteFeed(Feed feed, AsyncCallback<Void> callback) {
        Log.i(TAG, "unfavoriteFeed()");
        // Delegates to a new FeedServiceImpl with favorite set to false, passing callback along.
        FeedServiceImpl service = new FeedServiceImpl();
        service.setFavorite(feed, false, callback);
    }

    @Override
    public void cleanup() {
        if (feedsById != null) {
            feedsById.clear();
        }
        if (feedIdsByName != null) {
            feedIdsByName.clear();
        }
        cancelPendingRequest();
    }

    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            client.unregisterListener(pendingRequestId);
            pendingRequestId = null;
        }
    }
}
